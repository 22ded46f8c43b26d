/*
 * Hides a view while its content loads and reveals it when the load worker reaches a final state
 * or when the deadline passes, whichever comes first.
 */
package br.com.pritetec.inbox.ui

import javafx.animation.PauseTransition
import javafx.concurrent.Worker
import javafx.scene.Node
import javafx.util.Duration

class LoadReveal(private val view: Node, deadlineMs: Double = DEADLINE_MS) {

    /** Prazo após `hide()`: a view é revelada mesmo que o carregamento não termine. */
    private val deadline = PauseTransition(Duration.millis(deadlineMs)).apply {
        setOnFinished { show() }
    }

    fun hide() {
        view.opacity = 0.0
        deadline.playFromStart()
    }

    fun show() {
        // Stopping the timer means an early reveal leaves no deadline pending.
        deadline.stop()
        view.opacity = 1.0
    }

    fun onState(state: Worker.State) {
        if (state == Worker.State.SUCCEEDED ||
            state == Worker.State.FAILED ||
            state == Worker.State.CANCELLED) {
            show()
        }
    }

    /**
     * True only while opacity is exactly 0, as hide sets it.
     */
    val hidden: Boolean
        get() = view.opacity == 0.0

    companion object {
        const val DEADLINE_MS = 300.0
    }
}
