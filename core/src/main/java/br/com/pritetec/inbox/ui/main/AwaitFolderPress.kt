package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Clique na coluna de pastas: limpa o cursor de teclado e pede o foco para a
 * coluna. Os eventos são lidos na passagem `Initial`, antes dos filhos.
 */
suspend fun AwaitPointerEventScope.awaitFolderPress(
    tree: FolderTree,
    focus: FocusRequester,
) {
    // This never returns and runs until the pointer-input coroutine is cancelled.
    while (true) {
        // The Initial pass sees every press before child rows consume it, so a click anywhere in
        // the column clears the cursor.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) {
            // O cursor só vale no modo teclado; o clique o desfaz.
            tree.cursor.key = null
            runCatching { focus.requestFocus() }
        }
    }
}
