package br.com.pritetec.inbox.ui.admin

/** Pedido de confirmacao por texto. */
internal data class TypedAsk(val title: String, val text: String, val expected: String, val what: String)
