package br.com.pritetec.inbox.data

/**
 * Quanto o aquecedor de snapshot gasta do servidor por varredura.
 *
 * Desktop: [Desktop]. Android: o teto de 20/pasta ([android]).
 */
data class PrefetchPolicy(
    /** Teto de baixadas por pasta por varredura. */
    val maxPerList: Int,
    /** Pausa entre etapas da varredura (ms). */
    val pauseMs: Long,
    /** Posso gastar agora? */
    val allowed: () -> Boolean = { true },
) {
    // Off denies through both maxPerList 0 and allowed false. In android, onWifi is stored
    // uncalled, so its answer is read each time allowed is invoked.
    companion object {
        /** Desktop ligado. */
        val Desktop = PrefetchPolicy(maxPerList = 100, pauseMs = 250L)

        /** Desligado. */
        val Off = PrefetchPolicy(maxPerList = 0, pauseMs = 0L) { false }

        /** Android: 20/pasta, só quando [onWifi] permitir. */
        fun android(onWifi: () -> Boolean) =
            PrefetchPolicy(maxPerList = 20, pauseMs = 500L, allowed = onWifi)
    }
}
