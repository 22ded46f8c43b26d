/*
 * Handles only FocusSearch requests from a flow, opening the shared search state and, outside
 * compact layouts, requesting keyboard focus.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class GlobalSearchFocusCollector(
    private val state: SearchState,
    private val compact: Boolean,
    private val scope: CoroutineScope,
    private val focus: FocusRequester
) : FlowCollector<UiRequest> {

    override suspend fun emit(value: UiRequest) {
        if (value != UiRequest.FocusSearch) return

        // Opened first, so a focus error swallowed by runCatching still leaves search open.
        state.open = true
        // Compact layouts open the search without grabbing keyboard focus.
        if (!compact) scope.runCatching { focus.requestFocus() }
    }
}
