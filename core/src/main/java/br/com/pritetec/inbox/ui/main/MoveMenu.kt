package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.labels.LabelUi

/** Indent per folder depth in the move menu. */
private val MOVE_INDENT = 12.dp

/**
 * The folders a long-press menu can move `ids` to, leaving out `sent`. Null
 * when the threads do not share a single account, or that account is gone.
 */
internal fun moveTargets(
    vm: MainViewModel,
    labels: LabelUi,
    ids: List<Long>
): List<FolderRow>? {
    val selected = labels.threads(ids)
    // An empty id list also lands here: distinct() yields no account, so singleOrNull() is null.
    val accountId = selected.map { it.accountId }.distinct().singleOrNull() ?: return null
    val account = vm.app.accounts.value.firstOrNull { it.id == accountId } ?: return null
    return FolderRows.of(account, false, emptySet()).filter { it.folder.specialUse != "sent" }
}

/**
 * One menu item per move target. A folder that already holds every selected
 * thread is shown disabled.
 */
@Composable
internal fun MoveItems(vm: MainViewModel, ids: List<Long>, close: () -> Unit) {
    val labels = vm.labelUi
    val folders = moveTargets(vm, labels, ids)
    // Threads from more than one account get one disabled notice instead of folder items.
    if (folders == null) {
        CompactMenuItem(
            text = { Text("Conversas de contas diferentes") },
            onClick = close,
            enabled = false
        )
        return
    }
    val selected = labels.threads(ids)
    for (row in folders) {
        val folder = row.folder
        // Disabled when every selected thread already sits in this folder. The click lambda is
        // remembered on close, vm, ids and folder, and closes the menu before the move runs.
        CompactMenuItem(
            text = { Text(folder.name) },
            leadingIcon = { FaIcon(folderIcon(folder.specialUse), null, Modifier.padding(start = MOVE_INDENT * row.depth)) },
            enabled = !selected.all { folder.id in it.folderIds },
            onClick = remember(close, vm, ids, folder) { { close(); vm.actions.run(ids, ThreadAction.Move, folder.id) } }
        )
    }
}
