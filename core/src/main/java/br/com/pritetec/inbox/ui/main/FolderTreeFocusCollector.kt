package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Foco por teclado: a coluna de pastas pega o `FocusRequester` quando chega
 * [UiRequest.FocusFolders].
 *
 * `requestFocus` pode lançar se a coluna ainda não estiver na árvore de
 * composição; por isso a chamada fica protegida.
 */
internal fun CoroutineScope.folderTreeFocusCollector(focus: FocusRequester): FlowCollector<UiRequest> =
    FlowCollector {
        if (it == UiRequest.FocusFolders) {
            // Requests other than FocusFolders are ignored. A failed focus request is swallowed,
            // so the collector stays alive for later requests.
            runCatching { focus.requestFocus() }
        }
    }
