package br.com.pritetec.inbox.ui.components

import androidx.compose.material3.TooltipState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.CoroutineScope

// Delay before a tip shows and interval of the leave watch, in milliseconds
internal const val TIP_DELAY_MS = 450L
internal const val TIP_WATCH_MS = 120L

/**
 * Controls tip visibility from raw pointer hover on this element's own bounds,
 * see [TipHoverState]
 */
fun Modifier.tipHover(state: TooltipState, scope: CoroutineScope, density: Float): Modifier = composed {
    val hover = remember(state, scope, density) { TipHoverState(state, scope, density) }
    // Bounds are in window pixels and refresh on each placement. Keying on the remembered hover
    // object restarts the event loop when state, scope or density changes.
    onGloballyPositioned { hover.bounds = it.boundsInWindow() }.pointerInput(hover) {
        awaitPointerEventScope {
            // The Final pass sees each event after other handlers, and nothing is consumed here.
            while (true) hover.on(awaitPointerEvent(PointerEventPass.Final))
        }
    }
}
