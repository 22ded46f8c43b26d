package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.api.ListGroup
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.send.DeliveryBadge
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Chip
import br.com.pritetec.inbox.ui.components.DeliveryChip
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.PullRefresh
import br.com.pritetec.inbox.ui.labels.LabelChip
import br.com.pritetec.inbox.ui.labels.LabelColors
import br.com.pritetec.inbox.ui.theme.onSelectedRow
import br.com.pritetec.inbox.ui.theme.selectedRow

/**
 * The thread list: header, bulk bar, progress/error, and the paged cards,
 * grouped under sticky account headers when the order groups by account,
 * inside a pull-to-refresh.
 */
@Composable
fun ThreadList(vm: MainViewModel) {
    val st by vm.list.collectAsState()
    val reader by vm.reader.collectAsState()
    val categories by vm.app.inbox.categories.collectAsState()
    val typing by vm.app.typing.collectAsState()
    val allLabels by vm.app.labels.labels.collectAsState()
    val delivery = rememberThreadDelivery(vm)
    val listState = rememberLazyListState()
    ListPaging(vm, st, listState)
    val accounts by vm.app.accounts.collectAsState()
    val projects by vm.app.inbox.projects.collectAsState()
    /** Runs, in the list's own order, split by account when grouped. */
    val runs = remember(st.items, st.order.group) {
        accountRuns(st.items, st.order.group == ListGroup.Account)
    }
    /** Row ids in list order for the keyboard cursor; an account header
     *  takes a sentinel id. */
    val threadIds = remember(runs) {
        runs.flatMap { run -> listOfNotNull(GROUP_HEADER_ID.takeIf { run.accountId != null }) + run.items.map { it.id } }
    }
    /** Arrival stamps for the new-threads pill. */
    val stamps = remember(st.items) { st.items.map { ThreadStamp(it.id, it.lastMessageAt) } }
    val listKey = ListKey(st.selection, st.query, st.unreadOnly, st.labelId, st.order)
    val newAbove = rememberNewThreadsAbove(stamps, listKey, listState)
    KeepCursorVisible(listState, threadIds, st.picked.cursor)

    Column(Modifier.fillMaxSize()) {
        ListHeader(vm, st)
        if (st.picked.multiple) BulkBar(vm, st)
        if (st.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        else HorizontalDivider()
        st.error?.let { ErrorText(it, Modifier.padding(8.dp)) }
        ServerSearchBar(vm, st)

        if (st.items.isEmpty() && !st.loading) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Nenhuma conversa aqui.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (st.selection is Selection.Folder) OlderFooter(vm, st)
            }
        } else {
            /** The thread whose ⋮ menu is open, if any. */
            val menuFor = remember { mutableStateOf<MenuAt?>(null) }
            PullRefresh(st.loading, vm::refresh, Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                runs.forEach { run ->
                    /** Sticky account header for grouped runs. */
                    run.accountId?.let { id ->
                        stickyHeader(key = run.key) {
                            AccountGroupHeader(accounts.firstOrNull { it.id == id }, projects, run.items.size)
                        }
                    }
                    items(run.items, key = { it.id }) { t ->
                        ThreadListItem(
                            t, vm, delivery, categories, typing,
                            allLabels, st, reader, menuFor
                        )
                    }
                }
                if (st.nextCursor != null) item {
                    TextButton(onClick = vm.lists::loadMore, modifier = Modifier.fillMaxWidth()) { Text("Carregar mais") }
                } else if (st.selection is Selection.Folder) item { OlderFooter(vm, st) }
            }
            NewThreadsPill(newAbove, listState)
            }
        }
    }
}

/** Autoload the next page when the tail nears — and, once the list has
 *  no next page, load older history. */
@Composable
private fun ListPaging(vm: MainViewModel, st: ListState, listState: LazyListState) {
    val nearEnd by remember {
        androidx.compose.runtime.derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 5
        }
    }
    val older by vm.history.list.collectAsState()
    LaunchedEffect(nearEnd, st.nextCursor, st.loading, older == null) {
        if (nearEnd && st.nextCursor != null) vm.lists.loadMore()
        if (nearEnd && older == null && vm.history.canLoadOlder(st)) vm.history.loadOlder()
    }
}

/** Delivery state per thread straight from the send queue, rebuilt with
 *  every outbox change; the newest row of each thread wins. */
@Composable
private fun rememberThreadDelivery(vm: MainViewModel): Map<Long, DeliveryBadge> {
    val qv by vm.app.queue.version.collectAsState()
    return remember(qv) {
        vm.app.queue.outboxItems()
            .groupBy { it.thread_id }
            .filterKeys { it != null }
            .mapKeys { it.key!! }
            .mapValues { (_, rows) -> vm.app.queue.badge(rows.maxBy { it.updated_at }) }
    }
}

/** Card look: selected when picked (or open while nothing is picked); the
 *  cursor only shows in multi-select. */
internal fun cardLook(id: Long, picked: Picked, openId: Long?) = CardLook(
    id in picked.ids || (picked.ids.isEmpty() && id == openId),
    picked.multiple,
    id == picked.cursor && picked.multiple,
)

/** Width of the checkbox hit area on touch screens. */
private val TOUCH_CHECK_AREA = 52.dp
private val UNREAD_BAR_WIDTH = 4.dp

/** Alpha of the meta text on a selected card. */
private const val SELECTED_MUTED = 0.85f

/** Label chips shown on a card before the overflow counter. */
private const val MAX_LABEL_CHIPS = 3
/** Alpha of the first label's colour washed over the card. */
private const val LABEL_TINT = 0.10f

/** One thread row. `look` carries the behavior the caller derived —
 *  see [cardLook]. */
@Composable internal fun ThreadCard(
    t: ThreadSummary, look: CardLook, labels: CardLabels, onClick: (ClickKind) -> Unit,
) {
    // On Android the checkbox gutter is a separate hit area over the card.
    val rowTouch = currentPlatform() == Platform.Android
    Box(contentAlignment = Alignment.TopStart) {
        ThreadCardBody(t, look, labels, rowTouch, onClick)
        if (rowTouch && look.alwaysShowCheck) {
            Box(
                Modifier
                    .matchParentSize()
                    .wrapContentWidth(Alignment.Start)
                    .width(TOUCH_CHECK_AREA)
                    .clickable(role = Role.Checkbox) { onClick(ClickKind.Check) }
                    .testTag(threadCheckAreaTag(t.id))
            )
        }
    }
}

fun threadCheckAreaTag(id: Long): String = "thread-check-area-$id"

@Composable private fun ThreadCardBody(
    t: ThreadSummary, look: CardLook, labels: CardLabels,
    touch: Boolean, onClick: (ClickKind) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val unread = t.unreadCount > 0
    val selected = look.selected
    val muted = if (selected) cs.onSelectedRow.copy(alpha = SELECTED_MUTED) else cs.onSurfaceVariant
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    Column(
        Modifier
            .fillMaxWidth()
            .testTag(threadCardTag(t.id))
            .background(if (selected) cs.selectedRow else labelTint(labels.labels))
            .unreadBar(unread && !selected, cs.primary)
            .cursorRing(look.cursor, cs.primary)
            // Hover reveals the selection box.
            .hoverable(hover)
            .cardClicks(touch, onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Sender, message count and date; then subject and marks; then notices.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val showBox = hovered || look.alwaysShowCheck
            SelectBox(showBox, look.alwaysShowCheck && selected, selected) { onClick(ClickKind.Check) }
            // Unread marker: accent-filled dot beside the sender.
            UnreadDot(unread, if (selected) cs.onSelectedRow else cs.primary)
            Text(senderLabel(t), Modifier.weight(1f), color = if (selected) cs.onSelectedRow else cs.onSurface,
                fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            val metaWeight = if (unread) FontWeight.Bold else FontWeight.Normal
            if (t.messageCount > 1) Text(t.messageCount.toString(), color = muted, fontWeight = metaWeight, style = MaterialTheme.typography.labelMedium)
            Text(labels.date, color = muted, fontWeight = metaWeight, style = MaterialTheme.typography.labelMedium)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Indented past the unread dot and selection box so the subject
            // lines up under the sender.
            Text(t.subject.ifBlank { "(sem assunto)" }, Modifier.weight(1f).padding(start = dotGap() + selectBoxGap()),
                color = if (selected) cs.onSelectedRow else cs.onSurface,
                fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            CardMarks(t, labels, muted)
        }
        CardNotices(t, labels)
    }
}

/** Unread indicator: a filled accent bar on the card's leading edge.
 *  Read and selected cards carry nothing. */
private fun Modifier.unreadBar(unread: Boolean, colour: androidx.compose.ui.graphics.Color): Modifier =
    if (!unread) this else drawBehind {
        drawRect(colour, size = androidx.compose.ui.geometry.Size(UNREAD_BAR_WIDTH.toPx(), size.height))
    }

/** Status, attachment, category, labels and delivery marks in the card's
 *  trailing slot; labels past the cap collapse into a "+n" counter. */
@Composable private fun CardMarks(
    t: ThreadSummary,
    labels: CardLabels,
    color: androidx.compose.ui.graphics.Color,
) {
    if (t.status == "answered") FaIcon(FaGlyph.Reply, "respondida", tint = color)
    if (t.status == "archived") FaIcon(FaGlyph.BoxArchive, "arquivada", tint = color)
    if (t.hasAttachments) FaIcon(FaGlyph.Paperclip, "com anexo", tint = color)
    labels.categoryName?.let { Chip(it) }
    labels.labels.take(MAX_LABEL_CHIPS).forEach {
        LabelChip(it, Modifier.widthIn(max = 110.dp))
    }
    if (labels.labels.size > MAX_LABEL_CHIPS) Text(
        "+${labels.labels.size - MAX_LABEL_CHIPS}", color = color, style = MaterialTheme.typography.labelSmall,
    )
    labels.delivery?.let { DeliveryChip(it) }
}

/** The card's wash: the first label's colour, faint; transparent when
 *  unlabeled. */
private fun labelTint(labels: List<br.com.pritetec.inbox.api.MailLabel>) =
    labels.firstOrNull()?.let { LabelColors.parse(it.color).copy(alpha = LABEL_TINT) }
        ?: androidx.compose.ui.graphics.Color.Transparent

/** Contact badges and the typing tell, indented past the selection box. */
@Composable
private fun CardNotices(t: ThreadSummary, labels: CardLabels) {
    // Contact annotations: ticket code and a pending contact link.
    val ct = t.contact
    val ticketCode = ct?.ticketCode
    val pendingContact = ct?.pending == true

    if (ticketCode == null && !pendingContact && labels.typingName == null) return
    // Same reading column as the subject: indent past the selection box.
    Row(
        Modifier.padding(start = dotGap() + selectBoxGap(), top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ticketCode?.let { Chip(it) }
        if (pendingContact) Chip("vínculo a confirmar", outlined = true)
        labels.typingName?.let { Chip("$it está respondendo…", outlined = true) }
    }
}

/** Width of the unread dot plus the row gap after it, derived from the same
 *  font size the dot is sized from, so lines below stay aligned under the
 *  sender at any font scale. */
@Composable
private fun dotGap(): Dp =
    with(LocalDensity.current) { MaterialTheme.typography.labelSmall.fontSize.toDp() } * 0.7f + 6.dp

@Composable private fun UnreadDot(unread: Boolean, color: androidx.compose.ui.graphics.Color) {
    val size = with(androidx.compose.ui.platform.LocalDensity.current) { MaterialTheme.typography.labelSmall.fontSize.toDp() } * 0.7f
    Box(
        Modifier
            .size(size)
            .background(if (unread) color else androidx.compose.ui.graphics.Color.Transparent, androidx.compose.foundation.shape.CircleShape)
    )
}

/** The visible name of a thread: a linked contact's display name when
 *  present, else the participants' short names. */
fun senderLabel(t: ThreadSummary): String {
    t.contact?.name?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    return t.participants.joinToString(", ") { it.shortName() }.ifBlank { "(sem remetente)" }
}
