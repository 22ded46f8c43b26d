package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Popover styling for menus and tooltips: drop shadow, the theme's small
 * shape, theme colors and a 1dp border.
 */
internal object Popover {
    val shadow = 10.dp
    /**
     * These getters re-read the theme on each access, so they follow theme changes; shadow and
     * maxWidth are fixed values.
     */
    val shape: Shape @Composable get() = MaterialTheme.shapes.small
    val container: Color @Composable get() = MaterialTheme.colorScheme.surface
    val content: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val border: BorderStroke @Composable get() =
        BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    val hover: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainerHigh
    /** Maximum popover width. */
    val maxWidth = 420.dp
}

/**
 * Shared popover surface. Shape, colors, border and shadow come from
 * [Popover]; the width is capped at [Popover.maxWidth].
 *
 * Caller controls sizing via [modifier] (e.g. `widthIn(min = 240.dp)`
 * or `.width(IntrinsicSize.Max)`) and the inner content layout.
 */
@Composable
fun PopoverSurface(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The cap is added after the caller's modifier, so callers set sizing and Popover.maxWidth
    // only adds an upper bound. Zero tonal elevation leaves depth to the shadow alone.
    Surface(
        modifier = modifier.widthIn(max = Popover.maxWidth),
        shape = Popover.shape,
        color = Popover.container,
        contentColor = Popover.content,
        tonalElevation = 0.dp,
        shadowElevation = Popover.shadow,
        border = Popover.border,
    ) {
        // Inset padding sits inside the Surface, so content clears the shape and border.
        Box(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            content()
        }
    }
}
