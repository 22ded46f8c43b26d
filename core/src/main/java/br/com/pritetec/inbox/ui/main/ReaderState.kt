package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ThreadDetail

/**
 * Estado do leitor: thread aberta, detalhe carregado, carregamento, erro e threads com imagens liberadas.
 */
data class ReaderState(
    val threadId: Long? = null,
    val detail: ThreadDetail? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val imagesAllowed: Set<Long> = emptySet(),
)
