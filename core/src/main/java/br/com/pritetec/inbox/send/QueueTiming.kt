package br.com.pritetec.inbox.send

/** O relógio e os intervalos da fila de envio. */
internal class QueueTiming(
    val now: () -> Long,
    val retryDelayMs: (attempts: Long) -> Long,
    /** O intervalo entre checagens. */
    val pollIntervalMs: Long,
    /** O repouso quando não há o que checar. */
    val idleWaitMs: Long,
)
