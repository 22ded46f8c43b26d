package br.com.pritetec.inbox.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

/**
 * Gives focus to the viewer's container once it is shown, so it receives key events. A failed
 * request (e.g. nothing attached to [focus] yet) is ignored.
 */
@Composable
internal fun requestFocusOnLaunch(focus: FocusRequester) {
    // The constant key runs this once per entry into the composition, so recomposition never
    // requests focus again.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}
