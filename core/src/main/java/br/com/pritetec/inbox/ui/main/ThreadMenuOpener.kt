/*
 * Opens a menu for one thread by writing a MenuAt with the thread's id and the given offset into
 * shared state.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import br.com.pritetec.inbox.api.ThreadSummary

private class ThreadMenuOpener(
    private val thread: ThreadSummary,
    private val menu: MutableState<MenuAt?>,
) : (Offset) -> Unit {
    override fun invoke(at: Offset) {
        // Overwrites any earlier value, so only the latest thread and offset are kept.
        menu.value = MenuAt(thread.id, at)
    }
}
