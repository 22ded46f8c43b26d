/*
 * Floats Material snackbars above the screen by putting a SnackbarHost inside a Popup, so the
 * message is not laid out within the caller's own layout.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/** Snackbar host shown in a non-focusable popup, bottom-centred by default.
 *  Nothing is composed while no snackbar is being shown. */
@Composable
fun FloatingSnackbarHost(
    state: SnackbarHostState,
    alignment: Alignment = Alignment.BottomCenter,
) {
    // currentSnackbarData is snapshot state, so the caller recomposes, adding or removing the
    // popup, whenever a snackbar appears or is dismissed.
    if (state.currentSnackbarData == null) return
    Popup(
        alignment = alignment,
        properties = PopupProperties(
            focusable = false,
        ),
    ) {
        SnackbarHost(state, modifier = Modifier.padding(16.dp))
    }
}
