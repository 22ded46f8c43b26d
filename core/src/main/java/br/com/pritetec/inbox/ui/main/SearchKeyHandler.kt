/*
 * Key callback that delegates to searchKeys, returning its handled flag.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.input.key.KeyEvent

internal class SearchKeyHandler(
    private val state: SearchState,
    private val vm: MainViewModel,
    private val runner: SearchRunner
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Scope permission is checked against the view model whenever searchKeys asks.
        val mayRun: (SearchScope) -> Boolean = { scope -> scopeEnabled(vm, scope) }
        return searchKeys(event, state, mayRun) { runner.apply(state) }
    }
}
