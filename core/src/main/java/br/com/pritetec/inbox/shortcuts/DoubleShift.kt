package br.com.pritetec.inbox.shortcuts

/**
 * O gesto "Shift duas vezes seguidas": dois toques em Shift, sem outra tecla no meio, com no máximo
 * [windowMs] entre o fim do primeiro e o fim do segundo.
 */
class DoubleShift(
    private val windowMs: Long = 400,
    private val now: () -> Long = System::currentTimeMillis,
) {
    // Shift is down and no other key came since it was pressed.
    private var clean = false
    // When the previous clean tap ended; null when there is none to pair with.
    private var lastTapAt: Long? = null

    fun shiftDown() { clean = true }

    fun otherKey() {
        clean = false
        lastTapAt = null
    }

    /** Shift solto: `true` quando este toque completa o gesto. */
    fun shiftUp(): Boolean {
        if (!clean) return false
        clean = false
        val at = now()
        val previous = lastTapAt
        if (previous != null && at - previous <= windowMs) {
            lastTapAt = null
            return true
        }
        lastTapAt = at
        return false
    }
}
