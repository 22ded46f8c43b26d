package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ListOrder

/** Chave da lista: selecção + query + não lidas + rótulo + ordem. */
internal data class ListKey(
    val selection: Selection,
    val query: String,
    val unread: Boolean,
    val label: Long?,
    val order: ListOrder,
)
