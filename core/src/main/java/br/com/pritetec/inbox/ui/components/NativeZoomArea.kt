/*
 * Records a zoom area's bounds, scale and reset callback.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.ui.geometry.Rect

data class NativeZoomArea(
    val bounds: Rect,
    val scale: Float,
    val reset: () -> Unit,
)
