package br.com.pritetec.inbox.agentui

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Um campo CADASTRAL visível na tela aberta, com leitor lazy do valor atual e
 * escritor opcional (null = somente leitura).
 */
class AgentFieldEntry(
    val key: String,
    val label: String,
    val secret: Boolean,
    val read: () -> String,
    val write: ((String) -> Unit)?,
    /** Requester do campo: permite rolar a tela até o campo. */
    internal val requester: BringIntoViewRequester,
)
