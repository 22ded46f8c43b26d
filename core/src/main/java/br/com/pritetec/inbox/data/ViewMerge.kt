package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ListGroup
import br.com.pritetec.inbox.api.ListOrder
import br.com.pritetec.inbox.api.SortField
import br.com.pritetec.inbox.api.ThreadSummary

/**
 * Aplica uma [ThreadChange] a uma lista já carregada, sem o servidor.
 *
 * `fits` vem de [ViewMatch]: `false` tira a thread; `true` a põe (ou recoloca) no lugar que a
 * ordem da lista dá; `null` (não se sabe) só atualiza a linha que já está lá.
 */
object ViewMerge {
    fun apply(items: List<ThreadSummary>, change: ThreadChange, fits: Boolean?, order: ListOrder): List<ThreadSummary> {
        val rest = items.filterNot { it.id == change.id }
        val t = (change as? ThreadChange.Updated)?.thread ?: return rest
        return when (fits) {
            false -> rest
            null -> items.map { if (it.id == t.id) t else it }
            true -> {
                val cmp = comparator(order, rest)
                val at = rest.indexOfFirst { cmp.compare(t, it) < 0 }
                if (at < 0) rest + t else rest.subList(0, at) + t + rest.subList(at, rest.size)
            }
        }
    }

    /**
     * A ordem da lista: o grupo primeiro (sempre no mesmo sentido; as contas na ordem em que já
     * aparecem em [shown]), depois o campo; empates pela data e depois pelo id, no sentido da lista.
     */
    private fun comparator(order: ListOrder, shown: List<ThreadSummary>): Comparator<ThreadSummary> {
        val group: Comparator<ThreadSummary> = when (order.group) {
            ListGroup.None -> compareBy { 0 }
            ListGroup.Unread -> compareBy { it.unreadCount == 0 }
            ListGroup.Attachments -> compareBy { !it.hasAttachments }
            ListGroup.Status -> compareBy { it.status }
            ListGroup.Account -> compareBy { t -> shown.indexOfFirst { it.accountId == t.accountId }.takeIf { it >= 0 } ?: Int.MAX_VALUE }
        }
        val key: Comparator<ThreadSummary> = when (order.sortBy) {
            SortField.Sender -> compareBy { it.participants.firstOrNull()?.shortName()?.lowercase() ?: "" }
            SortField.Subject -> compareBy { it.subject.lowercase() }
            SortField.Unread -> compareBy { it.unreadCount > 0 }
            SortField.Attachments -> compareBy { it.hasAttachments }
            SortField.Status -> compareBy { it.status }
            SortField.Date, SortField.Size -> compareBy { it.lastMessageAt }
        }
        val full = key.thenBy { it.lastMessageAt }.thenBy { it.id }
        return group.then(if (order.descending) full.reversed() else full)
    }
}
