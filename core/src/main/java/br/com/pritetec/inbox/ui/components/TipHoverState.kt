package br.com.pritetec.inbox.ui.components

import androidx.compose.material3.TooltipState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows/hides a tip from raw pointer events, checked against the button's own bounds.
 *
 * A hover starts a delayed show and a background watch. The button's in-window bounds
 * are related to the screen through the offset between the pointer's screen position
 * and its in-window position; once the pointer's screen position leaves those bounds,
 * the tip is dismissed. Press and scroll dismiss it as well.
 */
internal class TipHoverState(
    val state: TooltipState,
    val scope: CoroutineScope,
    val density: Float,
) {
    var bounds: Rect = Rect.Zero
    private var origin: Offset? = null
    private var pending: Job? = null
    private var watch: Job? = null

    fun on(e: PointerEvent) {
        when (e.type) {
            PointerEventType.Move, PointerEventType.Enter -> hovered(e)
            // A tooltip popping up in our place also raises an Exit that is not ours:
            // while the pointer is still inside the button, it must not end in a close
            PointerEventType.Exit -> if (inside() != true) close()
            // The watch keeps running, so the next Move can schedule the tip again.
            PointerEventType.Press, PointerEventType.Scroll -> {
                pending?.cancel()
                if (state.isVisible) state.dismiss()
            }
            else -> {}
        }
    }

    private fun hovered(e: PointerEvent) {
        val local = e.changes.firstOrNull()?.position ?: return
        val screen = screenPx()
        // This is the window's origin on screen: the pointer's screen position minus its in-window
        // position. Screen (500,300), bounds at (100,50) and local (10,5) give (390,245).
        if (screen != null) origin = screen - (bounds.topLeft + local)
        // At most one show is pending, so a stream of Move events starts a single delay.
        if (!state.isVisible && pending?.isActive != true) pending = scope.launch {
            delay(TIP_DELAY_MS)
            state.show()
        }
        // Only one watch runs at a time. It closes the tip once the pointer is out, whether or not
        // an Exit arrives.
        if (watch?.isActive != true) watch = scope.launch { watchUntilOut() }
    }

    // Until the pointer leaves the button for good (see [on])
    private suspend fun watchUntilOut() {
        while (true) {
            delay(TIP_WATCH_MS)
            when (inside()) {
                true -> continue
                false -> close()
                // An unknown position ends the watch without closing, and the next hover starts a
                // new one.
                null -> {}
            }
            return
        }
    }

    private fun close() {
        pending?.cancel()
        watch?.cancel()
        if (state.isVisible) state.dismiss()
    }

    // Null while the pointer's screen position or the origin is unknown
    private fun inside(): Boolean? {
        val screen = screenPx() ?: return null
        val o = origin ?: return null
        // Right and bottom edges count as outside. With Rect.Zero bounds nothing is inside, so the
        // tip closes.
        return bounds.contains(screen - o)
    }

    /**
     * Density 2 turns (100,50) into (200,100).
     */
    private fun screenPx(): Offset? {
        val p = pointerOnScreen() ?: return null
        // AWT reports screen DP, the bounds are in PX
        return Offset(p.x * density, p.y * density)
    }
}
