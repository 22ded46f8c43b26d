package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.focus.FocusRequester

// Focus failures are ignored; the field may not be attached yet.
internal suspend fun FocusRequester.requestSearchFocus() {
    // Catches Throwable, not just Exception, so no failure escapes.
    try {
        requestFocus()
    } catch (_: Throwable) {
    }
}
