package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

/**
 * Scroll the overflowing compose-tab strip one step back.
 */
internal suspend fun scrollTabsBack(scroll: ScrollState) {
    // A negative delta moves toward the start, using the same step as scrollTabsForward. The
    // scroll state clamps the step at the strip's start.
    scroll.animateScrollBy(-SCROLL_STEP)
}
