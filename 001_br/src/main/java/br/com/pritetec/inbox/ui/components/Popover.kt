package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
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
