package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

/**
 * Scroll the overflowing compose-tab strip one step forward.
 */
internal suspend fun scrollTabsForward(scroll: ScrollState) {
    // The scroll state clamps the step at the strip's end, so the last step may move less than
    // this.
    scroll.animateScrollBy(SCROLL_STEP)
}
