/*
 * Renders one account in the folder sidebar: a header row with title, error tip, unread badge,
 * chevron and menu, followed by folder rows and special-use chips when expanded. AccountBlock owns
 * the drag offset, the measured block height and the pending folder dialog. The header reports
 * vertical drag deltas through a platform-specific gesture modifier. When the drag ends, the
 * accumulated offset becomes single-step moves sent to tree.vm.app.moveAccount. Expansion, cursor
 * and toggle all use the key "a" plus the account id, and folder dialogs from the header or a
 * folder menu share one state slot.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.effectiveLook
import br.com.pritetec.inbox.data.AccountMove
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.AvatarHeading
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.CountBadge
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Tip

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Extra start padding per folder nesting level; a row at depth 2 starts 28.dp past
 * treeTextStart(0).
 */
private val FOLDER_INDENT = 14.dp

/** One account header row plus, when expanded, its folder rows. The header can be dragged to reorder
 *  the account; right-click or the ⋮ button opens the account menu. */
@Composable
fun AccountBlock(tree: FolderTree, acc: Account, indent: Int) {
    // For account id 7 the key is "a7"; an account is open unless its key is in tree.collapsed, so
    // accounts start expanded.
    val key = "a${acc.id}"
    val open = key !in tree.collapsed
    var dragY by remember { mutableFloatStateOf(0f) }
    // Starts at 1 rather than 0 so the step division in onDragEnd never divides by zero before the
    // first measurement.
    var height by remember { mutableIntStateOf(1) }
    var dialog by remember { mutableStateOf<FolderDialog?>(null) }
    // Every move hands the whole block list plus this account's id to the app, one step per call.
    val move: (AccountMove) -> Unit = { tree.vm.app.moveAccount(tree.allBlocks, acc.id, it) }
    // graphicsLayer shifts the block visually by dragY without relayout, while onSizeChanged
    // records the full height including open folder rows; with height 120 px and dragY -250 the
    // end handler rounds -2.08 to -2 and issues two Up moves.
    Column(Modifier.fillMaxWidth().onSizeChanged { height = it.height }.graphicsLayer { translationY = dragY }) {
        // A finished drag moves the account by as many rows as it was dragged.
        val onDragEnd = {
            val steps = (dragY / height.coerceAtLeast(1)).roundToInt()
            dragY = 0f
            repeat(abs(steps)) { move(if (steps < 0) AccountMove.Up else AccountMove.Down) }
        }
        // The header menu's create action opens the dialog with null as its second argument.
        val onNewFolder = { dialog = FolderDialog.Create(acc, null) }
        AccountHeader(tree, AccountHeaderHooks(acc, indent, open, move, onNewFolder),
            reorderDrag(acc.id, { dragY += it }, onDragEnd))
        // Folder rows are composed only while expanded; a folder menu opens its dialog through the
        // same dialog slot.
        if (open) AccountFolders(tree, acc) { dialog = it }
    }
    // The dialog sits outside the translated column, so it does not move with a drag; dismissing
    // it clears the slot.
    dialog?.let { FolderDialogView(tree.vm, it) { dialog = null } }
}

/** Reorder gesture: other platforms drag directly; Android long-presses first, then drags, so a plain
 *  swipe or scroll does not reorder. */
@Composable
private fun reorderDrag(key: Long, onDrag: (Float) -> Unit, onEnd: () -> Unit): Modifier =
    if (currentPlatform() == Platform.Android) {
        // pointerInput restarts only when the key changes, so these wrappers let the running
        // gesture call the newest callbacks.
        val drag by rememberUpdatedState(onDrag)
        val end by rememberUpdatedState(onEnd)
        Modifier.pointerInput(key) {
            // End and cancel both run the end callback, so the offset is reset and any whole steps
            // are applied either way.
            detectDragGesturesAfterLongPress(onDragEnd = { end() }, onDragCancel = { end() }) { change, amount ->
                change.consume()
                // Only the vertical component feeds the offset; horizontal movement is ignored.
                drag(amount.y)
            }
        }
    } else {
        // Both branches feed the same accumulator; the stop velocity is ignored.
        Modifier.draggable(rememberDraggableState(onDrag), Orientation.Vertical, onDragStopped = { onEnd() })
    }

/** Account menu entries for the reorder moves. */
val accountMoves = listOf(
    AccountMove.Up to "Mover para cima",
    AccountMove.Down to "Mover para baixo",
    AccountMove.Top to "Mover para o topo",
)

/** Test tag of the account header row. */
fun accountTag(accountId: Long): String = "account-$accountId"

/**
 * Header row of an account. Right-click and the ⋮ button share one menu flag, and menu actions
 * close the menu before acting. Padding comes after the click modifiers, so the padded area is
 * clickable too.
 */
@Composable
private fun AccountHeader(tree: FolderTree, hooks: AccountHeaderHooks, dragModifier: Modifier = Modifier) {
    val acc = hooks.acc
    val indent = hooks.indent
    val open = hooks.open
    val move = hooks.move
    var menu by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().testTag(accountTag(acc.id))
            .onSecondaryPress { menu = true }
            .navRing(tree.cursor.at("a${acc.id}"))
            .then(dragModifier)
            // The row's click kinds: open the inbox, expand/collapse the folders, switch the folder mode.
            .headerClicks(
                { openInbox(tree, acc) },
                { tree.toggle("a${acc.id}") },
                { toggleFolderMode(tree, listOf(acc), listOf("a${acc.id}")) },
            )
            .padding(start = if (indent > 0) subAccountStart() else treeStart(0), top = 6.dp, end = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the remaining width; the badges and the menu button keep their natural size.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Nested accounts get a user icon and a plain text title; top-level accounts get the
            // avatar heading.
            if (indent > 0) {
                FaIcon(FaGlyph.CircleUser, null, size = MaterialTheme.typography.labelLarge.fontSize, tint = colors.primary)
                SubAccountTitle(acc, Modifier.weight(1f))
            } else {
                AccountTitle(tree, acc, Modifier.weight(1f))
            }
        }
        // The warning icon appears only while the account reports an error, and its tooltip shows
        // the same text.
        acc.lastError?.let { err ->
            Tip("Problema na conta: $err") {
                FaIcon(FaGlyph.TriangleExclamation, "Problema na conta: $err", tint = colors.error)
            }
        }
        // The inbox unread count shows only when collapsed, since expanded folder rows display
        // their own counts.
        if (!open) CountBadge(inboxUnread(acc))
        Chevron(open)
        // The outer Box anchors the dropdown to the ⋮ button.
        Box {
            Box(Modifier.clickable { menu = true }.padding(horizontal = 4.dp, vertical = 2.dp)) {
                FaIcon(FaGlyph.EllipsisVertical, "Opções da conta", tint = colors.onSurfaceVariant)
            }
            AppMenu(menu, onDismiss = { menu = false }) {
                val vm = tree.vm
                SettingsMenuItems(vm, acc.id, acc.projectId) { menu = false }
                HorizontalDivider()
                // One item per accountMoves entry, in list order.
                for ((accountMove, label) in accountMoves) {
                    CompactMenuItem({ Text(label) }, { menu = false; move(accountMove) })
                }
                HorizontalDivider()
                // Read on every composition, so the label reflects the current mode; the action
                // stores the inverse.
                val minimal = FolderModes.isMinimal(vm.prefs, acc.id)
                CompactMenuItem(
                    { Text(if (minimal) "Mostrar todas as pastas" else "Pastas minimalistas (Entrada, principais, Enviados)") },
                    { menu = false; FolderModes.set(vm.prefs, acc.id, !minimal) },
                )
                NotifyMenuItem(tree, listOf(acc.id)) { menu = false }
                // The create entry appears only when canFolder allows "folders_create"; it calls
                // back into AccountBlock to open the dialog.
                if (canFolder(vm, acc, "folders_create"))
                    CompactMenuItem({ Text("Criar pasta") }, { menu = false; hooks.newFolder() },
                        leadingIcon = { FaIcon(FaGlyph.FolderPlus, "Criar pasta") })
            }
        }
    }
}

/** Top-level account title: the effective avatar with the project name, or else the account's
 *  display name or e-mail; the e-mail is shown below when it differs from the title. */
@Composable
private fun AccountTitle(tree: FolderTree, acc: Account, modifier: Modifier = Modifier) {
    // Null when the account has no project id or the project is not in tree.projects.
    val project = acc.projectId?.let { tree.projects[it] }
    // Falls back from project name to display name to e-mail, so the title is never null.
    val name = project?.name ?: acc.displayName ?: acc.email
    // The e-mail subtitle is dropped when it already is the title.
    AvatarHeading(acc.effectiveLook(project), name, acc.email.takeIf { it != name }, modifier, 2.5f)
}

/** Title of a nested account: the bold name, with the e-mail below when it differs. */
@Composable
private fun SubAccountTitle(acc: Account, modifier: Modifier = Modifier) {
    // Without a display name the e-mail becomes the title and the second line is skipped.
    val name = acc.displayName ?: acc.email
    Column(modifier) {
        Text(name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (name != acc.email)
            Text(acc.email, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The folder rows of an expanded account, followed (outside minimal mode) by chips for its
 *  special-use folders. */
@Composable
private fun AccountFolders(tree: FolderTree, acc: Account, openDialog: (FolderDialog) -> Unit) {
    val minimal = FolderModes.isMinimal(tree.vm.prefs, acc.id)
    // Minimal mode and the extra-folder preference decide which rows appear and at what depth.
    val rows = FolderRows.of(acc, minimal, FolderModes.extraFolders(tree.vm.prefs))
    // Chips are suppressed entirely in minimal mode.
    val chipFolders = if (minimal) emptyList() else acc.folders.filter { it.specialUse in CHIP_USES }
    val indent = treeTextStart(0)
    // One menu state serves every row; only the row whose folder id matches renders it.
    var menu by remember { mutableStateOf<FolderMenuAt?>(null) }
    // Where a long-press opens the folder menu, since it has no pointer position of its own.
    val menuOffsetPx = with(LocalDensity.current) { Offset((indent + 24.dp).toPx(), 28.dp.toPx()) }
    for (row in rows) {
        val f = row.folder
        // A row is highlighted only when the selection is a folder selection with this folder's
        // id.
        val selected = tree.selection is Selection.Folder && tree.selection.folderId == f.id
        // Folders still pending on the server get a waiting suffix appended to their name.
        val folderLabel = if (f.pending) "${f.name} (aguardando o servidor…)" else f.name
        // Right-click opens the menu at the pointer position it reports.
        Box(Modifier.onSecondaryPressAt { menu = FolderMenuAt(acc, f, it) }) {
            NodeRow(
                FolderNode(folderLabel, folderIcon(f.specialUse), f.unread),
                indent + FOLDER_INDENT * row.depth, selected, cursor = tree.cursor.at("f${f.id}"),
                onLongClick = { menu = FolderMenuAt(acc, f, menuOffsetPx) },
                onClick = { tree.vm.select(folderSelection(acc, f)) },
            )
            // The folder id matched, so menu is non-null when dereferenced here; closing it resets
            // the shared state.
            if (menu?.folder?.id == f.id)
                FolderContextMenu(tree.vm, menu!!, { menu = null }, openDialog)
        }
    }
    // The chip row is omitted when no folder has a chip special use.
    if (chipFolders.isNotEmpty())
        FolderChips(tree, acc, chipFolders, openDialog,
            Modifier.padding(start = indent, top = 2.dp, end = 8.dp, bottom = 4.dp))
}
