package br.com.pritetec.inbox.api

/**
 * A batch of server events; when more is true, further events remain.
 */
data class EventBatch(
    val reset: Boolean,
    val lastId: Long,
    /** true se ainda houver eventos além do lote devolvido. */
    val more: Boolean,
    val events: List<ServerEvent>,
)
