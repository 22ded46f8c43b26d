package br.com.pritetec.inbox.ui.components

/** Uma opção da seleção múltipla: o id, o rótulo, e uma anotação opcional. */
data class MultiOption(val id: Long, val name: String, val note: String? = null)
