package br.com.pritetec.inbox.ui.reader

/** Cabeçalhos de uma mensagem, ou o erro ao obtê-los. */
data class HeadersView(
    val messageId: Long,
    val subject: String,
    val text: String? = null,
    val error: String? = null,
)
