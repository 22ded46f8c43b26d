package br.com.pritetec.inbox.ui

import javafx.animation.AnimationTimer

import kotlin.math.abs

/**
 * Rolagem com inercia para a roda do mouse. Um AnimationTimer aplica um quarto
 * da distancia restante por frame (ease-out) ate chegar ao alvo, que fica
 * sempre entre 0 e max().
 */
class SmoothWheelScroll(
    private val read: () -> Double,
    private val write: (Double) -> Unit,
    private val max: () -> Double,
) {
    private val timer = object : AnimationTimer() {
        override fun handle(now: Long) = step()
    }
    private var target: Double? = null
    private var position = 0.0

    /** Soma delta ao alvo atual (ou a posicao lida, se nao ha animacao). */
    fun scrollBy(delta: Double) {
        // While animating, deltas stack on the pending target, so quick wheel ticks add up instead
        // of restarting from the position read.
        val base = target ?: read().also { position = it }
        // A negative max collapses the range to 0.
        target = (base + delta).coerceIn(0.0, max().coerceAtLeast(0.0))
        timer.start()
    }

    fun stop() {
        timer.stop()
        target = null
    }

    private fun step() {
        val goal = target ?: run { stop(); return }
        // From a gap of 10, frames move 2.5, then 1.875, until under 0.5.
        val gap = goal - position
        // Ease-out; o piso de 0.5 encerra a animacao em vez de
        // se aproximar do alvo para sempre.
        if (abs(gap) < SNAP_DISTANCE) position = goal else position += gap * EASING
        write(position)
        // Exact equality works because the snap branch assigns goal itself.
        if (position == goal) stop()
    }

    private companion object {
        /** Fracao da distancia restante percorrida a cada frame. */
        private const val EASING = 0.25

        /** Abaixo disso a diferenca vira ajuste final em vez de animacao. */
        private const val SNAP_DISTANCE = 0.5
    }
}
