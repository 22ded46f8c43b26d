package br.com.pritetec.inbox.data

/**
 * Limites e passo do tamanho das fontes da app, em percentagem.
 */
object FontScale {
    const val MIN = 80
    const val MAX = 200
    const val STEP = 10
    const val DEFAULT = 100

    /**
     * This only bounds the value: 250 becomes 200 and 50 becomes 80; it does not snap to STEP.
     */
    fun clamp(percent: Int): Int = percent.coerceIn(MIN, MAX)
}
