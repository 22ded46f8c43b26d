package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ThreadEvent
import kotlin.comparisons.compareValues

/**
 * Ordena os eventos de uma conversa por `createdAt`, mais novo primeiro.
 */
class ThreadEventByCreatedAtDesc : Comparator<ThreadEvent> {
    /**
     * The arguments are swapped on purpose to reverse compareValues' ascending order.
     */
    override fun compare(a: ThreadEvent, b: ThreadEvent) =
        compareValues(b.createdAt, a.createdAt)
}
