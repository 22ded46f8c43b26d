/*
 * Callable that clears the menu by setting the shared menu state to null.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.MutableState

private class ClearMenu(private val menu: MutableState<MenuAt?>) : () -> Unit {
    override fun invoke() {
        menu.value = null
    }
}
