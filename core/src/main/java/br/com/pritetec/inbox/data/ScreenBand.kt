package br.com.pritetec.inbox.data

import java.util.Locale
import kotlin.math.abs

/**
 * Faixas de largura de tela.
 */
enum class ScreenBand(
    /** Rótulo humano. */
    val label: String,
    /** Limite inferior da banda em dp (largura de janela). */
    val minWidth: Int,
) {
    /**
     * Entries must stay in ascending minWidth order because range and forWidth depend on it. For
     * example, Tablet reads "Tablet (janela de 600 a 839)".
     */
    Phone("Celular", 0),
    Tablet("Tablet", 600),
    Half("Meia tela", 840),
    Notebook("Notebook", 1200),
    Desktop("Desktop", 1600),
    ;

    /** Chave de persistência: nome da banda em minúsculas. */
    val key: String get() = name.lowercase(Locale.ROOT)

    /** Faixa da largura do conteúdo (dp) em texto. */
    val range: String get() {
        val upper = entries.getOrNull(ordinal + 1)
        return if (upper != null) "$label (janela de $minWidth a ${upper.minWidth - 1})"
        else "$label (janela de $minWidth ou mais)"
    }

    companion object {
        /**
         * Picks the highest band whose minimum is at most dp, so 900 gives Half. A negative dp
         * matches no band and throws.
         */
        fun forWidth(dp: Int): ScreenBand =
            entries.last { dp >= it.minWidth }

        /** Banda salva mais próxima da atual; no empate, a maior. */
        fun nearest(band: ScreenBand, saved: Collection<String>): ScreenBand? =
            entries
                .filter { it.key in saved }
                .minWithOrNull(
                    compareBy<ScreenBand> { abs(it.ordinal - band.ordinal) }
                        .thenByDescending { it.ordinal }
                )
    }
}
