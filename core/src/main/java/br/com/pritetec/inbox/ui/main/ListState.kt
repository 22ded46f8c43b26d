package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ListOrder
import br.com.pritetec.inbox.api.ThreadSummary

/** Estado da lista principal. */
data class ListState(
    val selection: Selection = Selection.View("unified"),
    val query: String = "",
    val unreadOnly: Boolean = false,
    val labelId: Long? = null,
    /** Ordenação da lista; o padrão é mais novos primeiro. */
    val order: ListOrder = ListOrder.newest,
    val items: List<ThreadSummary> = emptyList(),
    val picked: Picked = Picked(),
    val nextCursor: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
