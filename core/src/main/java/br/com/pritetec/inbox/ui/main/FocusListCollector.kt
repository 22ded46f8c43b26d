package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Coleta os pedidos de UI e devolve o foco à lista quando chega
 * [UiRequest.FocusList].
 */
class FocusListCollector(
    private val scope: CoroutineScope,
    private val focus: FocusRequester,
) : FlowCollector<UiRequest> {
    override suspend fun emit(value: UiRequest) {
        // Any other request is ignored here; only FocusList moves focus.
        if (value == UiRequest.FocusList) {
            // Falha ao pedir foco é ignorada.
            scope.runCatching { focus.requestFocus() }
        }
    }
}
