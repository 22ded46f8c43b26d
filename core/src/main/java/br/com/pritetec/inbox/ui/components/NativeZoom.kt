package br.com.pritetec.inbox.ui.components

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset

/**
 * Live registry of the zoom areas currently registered, keyed by their owner.
 * [covers] tells whether a point lies inside any registered area and
 * [resetAll] resets every one of them.
 */
object NativeZoom {
    val areas: SnapshotStateMap<Any, NativeZoomArea> = mutableStateMapOf()

    fun covers(point: Offset): Boolean = areas.values.any { it.bounds.contains(point) }

    fun resetAll() {
        // Copies the values before iterating, so a reset callback that changes areas does not
        // alter the collection being walked.
        areas.values.toList().forEach { it.reset() }
    }
}
