package br.com.pritetec.inbox.ui.main

/**
 * Seleção na lista da Inbox: ids escolhidos, âncora e cursor, modo de caixas (`boxes`) e a
 * seleção `base`.
 */
data class Picked(
    val ids: Set<Long> = emptySet(),
    val anchor: Long? = null,
    val cursor: Long? = anchor,
    val boxes: Boolean = false,
    val base: Set<Long> = emptySet(),
) {
    // Mais de um id, ou algum id com as caixas ligadas.
    val multiple get() = ids.size > 1 || (boxes && ids.isNotEmpty())

    /** Caixas ligadas com algum id marcado. */
    val keeps get() = boxes && ids.isNotEmpty()
}
