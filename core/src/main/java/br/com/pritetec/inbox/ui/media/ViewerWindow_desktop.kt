package br.com.pritetec.inbox.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState

import br.com.pritetec.inbox.ui.components.OpenModals

/**
 * A dialog window for opening a received attachment, titled [title]; [onClose] is called when the
 * window is asked to close.
 */
@Composable
internal fun ViewerWindow(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // The viewer window counts as an open modal while it is shown.
    OpenModals.Track()
    // A close request only calls onClose; the window stays until the caller stops composing it.
    // Its 1100×820 dp size state is remembered across recompositions.
    DialogWindow(
        onCloseRequest = onClose,
        state = rememberDialogState(width = 1100.dp, height = 820.dp),
        title = title
    ) { content() }
}
