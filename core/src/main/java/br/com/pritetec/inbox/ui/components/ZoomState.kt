/*
 * Holds the zoom view, size and origin as Compose state. Composables that read them recompose
 * whenever any is reassigned.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/** Estado mutável do zoom. */
internal class ZoomState {
    var view by mutableStateOf(ZoomView())
    var size by mutableStateOf(Size.Zero)
    var origin by mutableStateOf(Offset.Zero)
}
