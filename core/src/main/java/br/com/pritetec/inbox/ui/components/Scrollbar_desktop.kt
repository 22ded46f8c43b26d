/*
 * Draws a themed vertical scrollbar for a desktop scrollable area, driven by a ScrollState through
 * a scrollbar adapter. The thumb is THICKNESS wide with fully rounded ends, at least 36dp tall,
 * faint onSurface when idle and primary when hovered.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Thickness of the desktop scrollbar. */
private val THICKNESS = 6.dp

/**
 * The caller's modifier places the bar; 2dp of side padding and 4dp of top and bottom padding are
 * appended after it.
 */
@Composable
fun VerticalScrollbarFor(state: ScrollState, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    androidx.compose.foundation.VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = modifier.padding(horizontal = 2.dp, vertical = 4.dp),
        style = ScrollbarStyle(
            minimalHeight = 36.dp,
            thickness = THICKNESS,
            shape = RoundedCornerShape(THICKNESS / 2),
            hoverDurationMillis = 250,
            unhoverColor = colors.onSurface.copy(alpha = 0.22f),
            hoverColor = colors.primary.copy(alpha = 0.7f)
        )
    )
}
