package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.ListGroup
import br.com.pritetec.inbox.api.ListOrder
import br.com.pritetec.inbox.api.SortField
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.app.launchCatching
import br.com.pritetec.inbox.data.ThreadChange
import br.com.pritetec.inbox.data.ViewMatch
import br.com.pritetec.inbox.data.ViewMerge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State of the thread list: the selection, filters and order, the loaded threads and the
 * picked ones.
 */
class ThreadListModel(
    private val app: AppController,
    private val scope: CoroutineScope,
) {
    /**
     * The list starts on the unified view with the order saved for it.
     */
    private val _state = MutableStateFlow(
        ListState(
            order = ListSorts.of(app.prefs, Selection.View("unified")),
        ),
    )
    val state: StateFlow<ListState> = _state.asStateFlow()

    init {
        // Follow the order saved in prefs for the current selection whenever prefs change.
        scope.launch {
            app.prefs.prefs.collect {
                val s = _state.value
                val saved = ListSorts.of(app.prefs, s.selection)
                // Only selections with a saved-order key follow prefs, and only on a real
                // difference, because each change reloads the list.
                if (ListSorts.keyOf(s.selection) != null && saved != s.order) {
                    change { st -> st.copy(order = saved) }
                }
            }
        }
    }

    /**
     * This holds the latest load. `reload` cancels it; `loadMore` replaces it.
     */
    private var job: Job? = null

    /** The filter the current state selects: where you are, the unread toggle and the order. */
    fun filter(): ThreadFilter {
        val s = _state.value
        return when (val sel = s.selection) {
            is Selection.View -> ThreadFilter(
                view = if (sel.view == ViewNode.Unread.view) ViewNode.Unified.view else sel.view,
                labelId = s.labelId,
                unreadOnly = s.unreadOnly || sel.view == ViewNode.Unread.view,
                query = s.query,
                order = s.order,
            )
            is Selection.Folder -> ThreadFilter(
                accountId = sel.accountId,
                folderId = sel.folderId,
                labelId = s.labelId,
                unreadOnly = s.unreadOnly,
                query = s.query,
                order = s.order,
            )
            is Selection.Search -> ThreadFilter(
                view = "all",
                accountId = sel.accountId,
                projectId = sel.projectId,
                labelId = s.labelId,
                unreadOnly = s.unreadOnly,
                query = s.query,
                address = sel.address,
                order = s.order,
            )
        }
    }

    /** The folder to report as in use right now: the one being looked at, if any. */
    fun openFolderUse(): String? =
        (_state.value.selection as? Selection.Folder)?.let { app.inbox.folderIndex().use(it.folderId) }

    /** Open a list from the tree with its saved order, starting from an empty list. */
    fun select(selection: Selection) = change(keepPicked = false) {
        it.copy(
            selection = selection,
            order = ListSorts.of(app.prefs, selection),
            nextCursor = null,
            items = emptyList(),
        )
    }

    /** Set the search text within the current selection. */
    fun search(query: String) = change { it.copy(query = query) }

    /** Search everywhere `where` covers, newest first, starting from an empty list. */
    fun searchEverywhere(query: String, where: Selection.Search) = change(keepPicked = false) {
        it.copy(
            selection = where,
            query = query,
            order = ListOrder.newest,
            nextCursor = null,
            items = emptyList(),
        )
    }

    fun setUnreadOnly(value: Boolean) = change { it.copy(unreadOnly = value) }

    fun setLabel(id: Long?) = change { it.copy(labelId = id) }

    fun setOrder(order: ListOrder) {
        // The order is saved for this selection before it is applied to the state.
        ListSorts.set(app.prefs, _state.value.selection, order)
        change { it.copy(order = order) }
    }

    /** Apply an edit to the filters and reload; unless `keepPicked`, the picks are cleared. */
    private fun change(keepPicked: Boolean = true, edit: (ListState) -> ListState) {
        // Picks are cleared after the edit runs, so an edit cannot keep them when `keepPicked` is
        // false.
        _state.update { edit(it).let { s -> if (keepPicked) s else s.copy(picked = Picked()) } }
        reload()
    }

    /** Pick every visible thread, or unpick them all when they are already picked. */
    fun toggleAllVisible() {
        _state.update { s ->
            val visible = s.items.map { it.id }.toSet()
            // With nothing visible, `all` stays false and the picks are left as they were.
            // Example: visible {1, 2} and picked {1, 2, 5} gives {5}.
            val all = visible.isNotEmpty() && s.picked.ids.containsAll(visible)
            val ids = if (all) s.picked.ids - visible else s.picked.ids + visible
            s.copy(picked = Picked(ids = ids, cursor = s.items.firstOrNull()?.id, boxes = ids.isNotEmpty()))
        }
    }

    // ---- Loading ----------------------------------------------------------------------------

    /**
     * Reload the first page on a single job, cancelling the previous one.
     *
     * Unless `silent`, the cached threads show at once while the page loads.
     */
    fun reload(silent: Boolean = false) {
        val filter = filter()
        // Only the newest reload may write its page, so the previous one is cancelled before the
        // filter changes what is shown.
        job?.cancel()
        // A silent reload leaves the current items, loading flag and error as they are.
        if (!silent) _state.update { it.copy(items = app.inbox.cachedThreads(filter), loading = true, error = null) }
        job = scope.launchCatching(::failed) {
            val page = app.inbox.loadThreads(filter)
            // `setItems` also drops picks whose threads are not on the new page.
            setItems(page.items) { it.copy(nextCursor = page.nextCursor, loading = false, error = null) }
            app.prefetch.afterList(page.items)
        }
    }

    fun loadMore() {
        val cursor = _state.value.nextCursor ?: return
        // A load already running blocks a second page.
        if (_state.value.loading || job?.isActive == true) return
        val filter = filter()
        _state.update { it.copy(loading = true) }
        job = scope.launchCatching(::failed) {
            val page = app.inbox.loadThreads(filter, cursor)
            // A thread already loaded may arrive again in the next page; keep one copy.
            val merged = (_state.value.items + page.items).distinctBy { it.id }
            setItems(merged) { it.copy(nextCursor = page.nextCursor, loading = false) }
        }
    }

    /**
     * Load what follows the last shown thread.
     *
     * Only a date order without grouping can continue from the last thread; any other order,
     * or an empty list, reloads silently instead.
     */
    fun continueAfterLast() {
        // Continuing needs a last thread to start from.
        val last = _state.value.items.lastOrNull() ?: return reload(silent = true)
        val continuable = _state.value.order.sortBy == SortField.Date && _state.value.order.group == ListGroup.None
        if (!continuable) return reload(silent = true)
        // The cursor pairs the last date with the id, so threads sharing that date still have a
        // fixed place to continue from.
        _state.update { it.copy(nextCursor = ThreadCursor.after(last.lastMessageAt, last.id)) }
        loadMore()
    }

    private fun failed(e: Exception) =
        _state.update { it.copy(loading = false, error = ErrorMessages.forReading(e)) }

    // ---- Live updates -----------------------------------------------------------------------

    /** Apply one thread change to what is showing, without asking the server. */
    fun onChange(change: ThreadChange, openId: Long?) {
        val filter = filter()
        // Only an update carries the thread to test against the filter; `null` leaves it to
        // the merge to decide.
        val updated = change as? ThreadChange.Updated
        val entry: Boolean? = updated?.let {
            val folders = app.inbox.folderIndex()
            val me = app.session.user?.id
            val fits = ViewMatch.fits(filter, it.thread, folders, me)
            // The open thread stays when it would still fit without the unread filter.
            val offUnreadList = openId != null && it.id == openId &&
                ViewMatch.fits(filter.copy(unreadOnly = false), it.thread, folders, me) != false
            // When an update no longer fits only because of the unread filter, it is the open
            // thread, so null leaves the merge to decide rather than dropping it.
            if (fits == false && offUnreadList) null else fits
        }
        setItems(ViewMerge.apply(_state.value.items, change, entry, filter.order))
    }

    /** Show `items`, dropping picks that are no longer loaded, then apply `then`. */
    private fun setItems(items: List<ThreadSummary>, then: (ListState) -> ListState = { it }) =
        _state.update { then(it.copy(items = items, picked = ListSelection.prune(it.picked, items.map { t -> t.id }))) }

    // ---- Selection --------------------------------------------------------------------------

    fun click(id: Long, kind: ClickKind): Boolean {
        _state.update {
            it.copy(picked = ListSelection.click(it.picked, it.items.map { t -> t.id }, id, kind))
        }
        // Only a plain click asks to open the thread; other kinds only change the picks.
        return kind == ClickKind.Plain
    }

    /**
     * Move the keyboard cursor.
     *
     * Returns the thread to open, or null when nothing moved or the selection was extended.
     */
    fun move(openId: Long?, delta: Int, extend: Boolean): Long? {
        val s = _state.value
        // When `move` returns null, the picks stay as they are.
        val next = ListSelection.move(s.picked, s.items.map { it.id }, openId, delta, extend) ?: return null
        _state.update { it.copy(picked = next) }
        // Extending only moves the cursor; it opens nothing.
        return next.cursor.takeIf { !extend }
    }

    /** Replace the selection with only one thread. */
    fun pickOnly(id: Long) = _state.update { it.copy(picked = Picked(setOf(id), cursor = id)) }

    /** Pick `ids`, added to the current picks when `add`, replacing them otherwise. */
    fun pickMany(ids: Collection<Long>, add: Boolean) =
        _state.update { s ->
            val all = (if (add) s.picked.ids else emptySet()) + ids
            // With no `ids`, the cursor is null and the picks are still marked active.
            s.copy(picked = Picked(all, cursor = ids.firstOrNull(), boxes = true))
        }

    fun toggleMark(openId: Long?) = _state.update {
        it.copy(picked = ListSelection.toggleAtCursor(it.picked, it.items.map { i -> i.id }, openId))
    }

    fun selectAll() = _state.update { it.copy(picked = ListSelection.all(it.items.map { t -> t.id })) }

    /** Clear the selection, keeping only the open thread. Returns whether anything changed. */
    fun clearSelection(openId: Long?): Boolean {
        val before = _state.value.picked
        // The open thread stays picked, with the cursor on it.
        val cleared = if (openId != null) Picked(setOf(openId), cursor = openId) else Picked()
        _state.update { it.copy(picked = cleared) }
        // This compares the new picks with those held before the update.
        return before != cleared
    }

    /** The picked ids in list order, or the open thread when nothing is picked. */
    fun targetIds(openId: Long?): List<Long> {
        val picked = _state.value.picked.ids
        return if (picked.isEmpty()) {
            listOfNotNull(openId)
        } else {
            // Picked ids that are not loaded are left out.
            _state.value.items.map { it.id }.filter { it in picked }
        }
    }

    /** The VISIBLE ids of `ids`, in the order they are showing. */
    fun loaded(ids: Collection<Long>): List<ThreadSummary> {
        val wanted = ids.toSet()
        // Ids that are not loaded are dropped, and the order is that of the list, not of `ids`.
        return _state.value.items.filter { it.id in wanted }
    }
}
