package br.com.pritetec.inbox.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Marca a área como "terreno de fontes": avisa a chegada quando ela ganha foco
 * ou recebe um clique.
 *
 * - [onCtrlWheel]: roda do mouse com Ctrl pressionado → Ctrl+roda para cima =
 *   +1 step de fonte; baixo = −1.
 * - [onEnter]: chamado ao ganhar foco, a cada clique e antes de cada Ctrl+roda.
 */
fun Modifier.fontAreaFocus(
    onCtrlWheel: ((Int) -> Unit)? = null,
    onEnter: () -> Unit
): Modifier = onFocusChanged { if (it.hasFocus) onEnter() }
    // Initial = antes dos filhos; só consome o Ctrl+roda (clique/scroll comum seguem intactos).
    .pointerInput(onEnter, onCtrlWheel) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                when (event.type) {
                    PointerEventType.Press -> onEnter()
                    PointerEventType.Scroll -> {
                        if (onCtrlWheel != null && event.keyboardModifiers.isCtrlPressed) {
                            val dy = event.changes.sumOf { it.scrollDelta.y.toDouble() }
                            // If the deltas sum to zero, as with a horizontal-only scroll, the
                            // event is left unconsumed and reaches the children.
                            if (dy != 0.0) {
                                onEnter()
                                // A negative y delta means the wheel moved up, which gives +1.
                                // Only the sign counts, so each event moves exactly one step
                                // however far the wheel turned.
                                onCtrlWheel(if (dy < 0) 1 else -1)
                                // Consuming here stops scrollable children from also scrolling on
                                // Ctrl+wheel.
                                event.changes.forEach { it.consume() }
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }
    }
