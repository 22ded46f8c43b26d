package br.com.pritetec.inbox.api

/**
 * Segura o próximo refresh enquanto o servidor pediu pausa (`Retry-After` num 429) ou está
 * fora do ar (status >= 500). [now] é injetável.
 *
 * O `Retry-After` é limitado a 1..3600 s; sem ele, vale o backoff exponencial (5s, 10s, …,
 * até 300s). Com o servidor fora do ar, a espera não passa de 30s.
 */
class RefreshHold(private val now: () -> Long) {
    @Volatile
    private var notBefore: Long = 0L
    private var holds: Int = 0
    @Volatile
    private var serverDown: ApiException? = null

    /** Quanto falta, em ms, até liberar o próximo refresh (0 = liberado). */
    fun waitMs(): Long = (notBefore - now()).coerceAtLeast(0L)

    /** Lança o erro do servidor fora do ar, ou um 429 local, enquanto a pausa durar. */
    fun check() {
        if (waitMs() > 0L) {
            // The volatile is read once so the null check and the throw see the same error.
            val serverDown = this.serverDown
            throw serverDown ?: ApiException(429, "rate_limited", "Muitas tentativas. Aguarde um pouco.")
        }
    }

    /** Registra uma recusa (429 ou >= 500) e calcula até quando segurar. */
    fun refused(error: ApiException, retryAfter: String?) {
        val down = error.status >= 500
        // Any other status leaves the pause, the counter and the stored error untouched.
        if (error.status != 429 && !down) return
        // A Retry-After that is not a plain number, such as an HTTP date, falls back to backoff.
        // "0" becomes 1 s.
        val asked = retryAfter?.trim()?.toLongOrNull()?.coerceIn(1L, MAX_RETRY_AFTER_S)
        // The shift stops at 6 so it cannot overflow. Holds 0, 1 and 2 give 5 s, 10 s and 20 s,
        // and 6 gives 320 s, capped to 300 s.
        val backoff = (BACKOFF_MS shl holds.coerceAtMost(6)).coerceAtMost(MAX_BACKOFF_MS)
        // While the server is down, even Retry-After 120 is cut to 30 s below.
        val wait = if (asked != null) asked * 1000 else backoff
        // This counts even when Retry-After set the wait, so later backoffs still grow.
        holds++
        serverDown = if (down) error else null
        notBefore = now() + if (down) wait.coerceAtMost(MAX_DOWN_MS) else wait
    }

    /**
     * Backoff restarts at 5 s, and check() passes at once.
     */
    fun clear() {
        notBefore = 0L
        holds = 0
        serverDown = null
    }

    private companion object {
        const val MAX_RETRY_AFTER_S = 3600L
        const val BACKOFF_MS = 5000L
        const val MAX_BACKOFF_MS = 300000L
        const val MAX_DOWN_MS = 30000L
    }
}
