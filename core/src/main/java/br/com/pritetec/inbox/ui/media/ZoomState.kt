package br.com.pritetec.inbox.ui.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * Continuous zoom (1×–8×) and pan for the image viewer. `scale == 1f` means fit/no pan.
 */
class ZoomState {
    /**
     * Only set assigns scale, so it always stays within [1, 8].
     */
    var scale by mutableFloatStateOf(1f)
        private set

    var offset by mutableStateOf(Offset.Zero)
        private set

    /** Multiply the current scale by [factor], clamped to [1, 8]. */
    fun zoomBy(factor: Float) = set(scale * factor)

    /** Set an exact [value] (clamped). When (re)at fit there's nothing to pan — recenter. */
    fun set(value: Float) {
        scale = value.coerceIn(1f, MAX_ZOOM)
        // Exact comparison works because coerceIn returns exactly 1f for anything at or below 1,
        // e.g. 1.1 × 0.5 = 0.55 → 1f.
        if (scale == 1f) offset = Offset.Zero
    }

    /** Pan by [delta]; only while zoomed in. */
    fun pan(delta: Offset) {
        // At fit, pans are dropped, so offset stays zero.
        if (scale > 1f) offset += delta
    }

    /** Reset to fit, or zoom in to 2.5× if already fit. */
    fun toggle() = set(if (scale > 1f) 1f else DOUBLE_TAP_ZOOM)
}
