/*
 * Provides a header click modifier that picks open, toggle or a mode switch from the gesture and
 * the held keys, plus helpers that select an account's inbox folder or flip the folder mode across
 * accounts.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.platform.LocalWindowInfo

import br.com.pritetec.inbox.api.Account

@Composable
fun Modifier.headerClicks(open: () -> Unit, toggle: () -> Unit, toggleMode: () -> Unit): Modifier {
    val window = LocalWindowInfo.current
    return combinedClickable(
        onDoubleClick = toggle,
        onClick = {
            // Ctrl- or Shift-click switches the folder mode instead of opening.
            val keys = window.keyboardModifiers
            if (keys.isCtrlPressed || keys.isShiftPressed) toggleMode() else open()
        })
}

fun openInbox(tree: FolderTree, acc: Account) {
    // Does nothing if no folder has specialUse "inbox".
    acc.folders.firstOrNull { it.specialUse == "inbox" }?.let { tree.vm.select(folderSelection(acc, it)) }
}

fun toggleFolderMode(tree: FolderTree, accounts: List<Account>, keys: List<String>) {
    // Inverts the first account's mode and applies it to all, so mixed accounts align; no accounts
    // means no change.
    val account = accounts.firstOrNull() ?: return
    val minimal = !FolderModes.isMinimal(tree.vm.prefs, account.id)
    accounts.forEach { FolderModes.set(tree.vm.prefs, it.id, minimal) }
    // Only listed keys currently in the collapsed set are toggled.
    keys.filter { it in tree.collapsed }.forEach { tree.toggle(it) }
}
