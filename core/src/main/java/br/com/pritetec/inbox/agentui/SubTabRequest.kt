package br.com.pritetec.inbox.agentui

/** Pedido de sub-aba interna `sub` para o formulario `form` da entidade `id`. */
data class SubTabRequest(val form: String, val id: Long, val sub: String)
