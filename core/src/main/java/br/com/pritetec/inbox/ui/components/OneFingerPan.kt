package br.com.pritetec.inbox.ui.components

import androidx.compose.ui.geometry.Offset

/**
 * Pans a zoomed canvas with a single finger. Once the drag travels past
 * [slop] the direction is decided a single time: it pans only if the view
 * can still pan that way, otherwise the drag is left alone. The decision is
 * read out as "panning".
 */
internal class OneFingerPan(private val slop: Float) {
    var panning = false
        private set
    private var decided = false
    private var travel = Offset.Zero

    /** Feed every one finger drag delta. */
    fun step(z: ZoomState, pan: Offset) {
        if (panning) {
            z.view = z.view.pan(pan, z.size)
            return
        }
        // Once a drag is refused, the rest of it is ignored.
        if (decided) return
        travel += pan
        if (travel.getDistance() <= slop) return
        decided = true
        panning = z.view.canPan(travel, z.size)
        // The first pan applies the whole accumulated travel, so no movement made before the
        // decision is lost.
        if (panning) z.view = z.view.pan(travel, z.size)
    }
}
