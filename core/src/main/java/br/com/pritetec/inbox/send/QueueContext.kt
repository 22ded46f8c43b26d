package br.com.pritetec.inbox.send

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.db.LocalDatabase
import br.com.pritetec.inbox.platform.LocalFileStore

/** O que os fluxos da caixa de saída compartilham. */
internal class QueueContext(
    db: LocalDatabase,
    val api: ApiClient,
    val files: LocalFileStore,
    timing: QueueTiming,
    /** Avisa que alguma coisa mudou. */
    val bump: () -> Unit,
) {
    /**
     * Timing is copied at construction; now stays a function, so each call reads the clock afresh.
     */
    val now = timing.now
    val retryDelayMs = timing.retryDelayMs
    val pollIntervalMs = timing.pollIntervalMs
    val idleWaitMs = timing.idleWaitMs
    val uploads = db.localUploadsQueries
    val outbox = db.localOutboxQueries

    /** O momento a partir do qual o item pode tentar de novo. */
    fun backoff(attempts: Long): Long = now() + retryDelayMs(attempts)

    /**
     * A 401 postpones instead of stopping and shares the unavailable-server reason, e.g. "servidor
     * indisponível (401)".
     */
    companion object {
        const val SESSION_EXPIRED = "sessão encerrada: entre de novo"
        const val OFFLINE = "sem conexão"

        /**
         * A razão de um adiamento — ou `null` quando o item deve parar em
         * erro. Falhas transitórias e o 401 adiam; as outras param.
         */
        fun retryReason(e: ApiException): String? =
            if (e.isTransient || e.status == 401) "servidor indisponível (${e.status})" else null
    }
}
