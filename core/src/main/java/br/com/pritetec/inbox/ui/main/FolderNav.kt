/*
 * Flattens the folder tree into the entries currently shown and drives keyboard navigation over
 * them. folderNavEntries emits view, project, account, folder-row and chip entries in render
 * order, and skips the children of any key in tree.collapsed. folderKey maps key presses onto that
 * list and changes tree.cursor, the selection or the collapse state. The cursor is stored as an
 * entry key rather than an index, so it can be found again after the list is rebuilt. navRing
 * marks the cursor row and scrolls it into view.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Folder

// Keyboard navigation over the folder tree. It operates on the flat list of
// currently VISIBLE entries, so the arrows follow what is rendered, and
// collapsed sections aren't traversable.

/** Flat list of the currently visible entries, in tree order. */
fun folderNavEntries(tree: FolderTree, blocks: List<List<Account>>): List<NavEntry> = buildList {
    // View entries are only emitted when they're shown. They're never
    // collapsed, so they have no collapseKey and +/- ignore them.
    if (tree.vm.prefs.bool("show_views", false)) {
        for (n in ViewNode.entries) {
            val view = n.view
            add(NavEntry("v:$view", collapseKey = null, enter = { tree.vm.select(Selection.View(view)) }))
        }
    }
    for (block in blocks) {
        // block.first() requires every block to be non-empty; the first account supplies the
        // project id and the header's Enter target.
        val pid = block.first().projectId
        // A project header appears only for blocks of two or more accounts with a project id;
        // otherwise only the block's first account is emitted.
        if (block.size >= 2 && pid != null) {
            // Keys carry a kind prefix ("v:", "p", "a", "f", "c"), so ids of different kinds don't
            // collide, and startIndex can find folder entries by id.
            val key = "p$pid"
            add(NavEntry(key, collapseKey = key, enter = { openInbox(tree, block.first()) }))
            if (key !in tree.collapsed) {
                for (acc in block) addAll(accountEntries(tree, acc))
            }
        } else {
            addAll(accountEntries(tree, block.first()))
        }
    }
}

private fun accountEntries(tree: FolderTree, acc: Account): List<NavEntry> = buildList {
    val key = "a${acc.id}"
    add(NavEntry(key, collapseKey = key, enter = { openInbox(tree, acc) }))
    if (key !in tree.collapsed) {
        // In minimal mode only the FolderRows entries are listed and the special-use chips are
        // skipped.
        val minimal = FolderModes.isMinimal(tree.vm.prefs, acc.id)
        for (row in FolderRows.of(acc, minimal, FolderModes.extraFolders(tree.vm.prefs))) {
            add(NavEntry("f${row.folder.id}", collapseKey = null, enter = {
                tree.vm.select(folderSelection(acc, row.folder))
            }))
        }
        if (!minimal) {
            val chips = acc.folders.filter { it.specialUse in CHIP_USES }
            for (f in sortChips(chips)) {
                add(NavEntry("c${f.id}", collapseKey = null, enter = {
                    tree.vm.select(folderSelection(acc, f))
                }))
            }
        }
    }
}

private val ENTER_KEYS = setOf(Key.Enter, Key.NumPadEnter)
private val MINUS_KEYS = setOf(Key.Minus, Key.NumPadSubtract)
/**
 * Shift plus Equals also counts as plus, since on common layouts '+' is typed that way.
 */
private fun KeyEvent.isPlus() = key == Key.Plus || key == Key.NumPadAdd || (key == Key.Equals && isShiftPressed)

/**
 * Tree keys. Combinations with Ctrl/Alt are left alone.
 * Returns true when it consumed the event.
 */
fun folderKey(e: KeyEvent, tree: FolderTree, entries: List<NavEntry>): Boolean {
    // Only KeyDown is handled, so a key's release is not acted on twice; with no entries, false
    // lets the event propagate.
    if (e.type != KeyEventType.KeyDown || entries.isEmpty()) return false
    if (e.isCtrlPressed || e.isAltPressed) return false
    // at is -1 when the cursor key is null or no longer visible, for example because its section
    // was collapsed; cur is then null, so Enter, + and - return false.
    val at = entries.indexOfFirst { it.key == tree.cursor.key }
    val cur = entries.getOrNull(at)
    return when {
        e.key == Key.DirectionDown -> moveCursor(tree, entries, at, +1)
        e.key == Key.DirectionUp -> moveCursor(tree, entries, at, -1)
        e.key in ENTER_KEYS -> {
            val enter = cur?.enter
            // Clearing the cursor after Enter hides the ring; the next arrow press restarts from
            // startIndex.
            if (enter != null) { enter(); tree.cursor.key = null; true } else false
        }
        e.key in MINUS_KEYS -> setOpen(tree, cur, open = false)
        e.isPlus() -> setOpen(tree, cur, open = true)
        else -> false
    }
}

private fun moveCursor(tree: FolderTree, entries: List<NavEntry>, at: Int, step: Int): Boolean {
    // With 5 entries, at=4 and Down gives 5, which is coerced to 4, so the cursor stays on the
    // last entry; at=-1 ignores step and jumps to startIndex.
    val next = if (at < 0) startIndex(tree, entries) else (at + step).coerceIn(0, entries.lastIndex)
    tree.cursor.key = entries[next].key
    return true
}

private fun setOpen(tree: FolderTree, entry: NavEntry?, open: Boolean): Boolean {
    val key = entry?.collapseKey ?: return false
    val isOpen = key !in tree.collapsed
    // Toggles only when the state differs, so + on an open entry changes nothing but is still
    // consumed.
    if (isOpen != open) tree.toggle(key)
    return true
}

private fun startIndex(tree: FolderTree, entries: List<NavEntry>): Int {
    val sel = tree.selection as? Selection.Folder ?: return 0
    // Matches either the folder row or the chip for the selected folder; -1, when it is hidden,
    // becomes 0.
    return entries.indexOfFirst { it.key == "f${sel.folderId}" || it.key == "c${sel.folderId}" }.coerceAtLeast(0)
}

/**
 * The ring marking the navigation cursor + bringIntoViewRequester that brings it
 * into view. The ring is drawn ON TOP of the content over the exact box:
 * no padding/offset, so it doesn't change the row height.
 */
@Composable
fun Modifier.navRing(active: Boolean): Modifier {
    val requester = remember { BringIntoViewRequester() }
    // Scrolling runs each time active becomes true, and any exception from bringIntoView is
    // dropped.
    LaunchedEffect(active) { if (active) runCatching { requester.bringIntoView() } }
    val ring = MaterialTheme.colorScheme.primary
    val ringMod = if (!active) Modifier else Modifier.drawWithContent {
        // Content is drawn first, so the dashed ring overlays the row instead of being hidden by
        // it.
        drawContent()
        val sw = 1.5.dp.toPx()
        drawRoundRect(
            color = ring, style = Stroke(width = sw, pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(4.dp.toPx(), 3.dp.toPx()))),
            cornerRadius = CornerRadius(6.dp.toPx())
        )
    }
    return this.bringIntoViewRequester(requester).then(ringMod)
}
