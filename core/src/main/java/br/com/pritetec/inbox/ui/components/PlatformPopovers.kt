/*
 * Wraps content so that its context menus use the Popover container, content and hover colors.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.DefaultContextMenuRepresentation
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/** Provides a context menu representation styled with the [Popover] colors. */
@Composable
internal fun ProvidePlatformPopovers(content: @Composable () -> Unit) {
    // The positional arguments are the menu background, the item text color and the hover
    // highlight, all read from the current theme.
    val representation = DefaultContextMenuRepresentation(
        Popover.container,
        Popover.content,
        Popover.hover,
    )
    // Only content composed inside this call sees the override.
    CompositionLocalProvider(LocalContextMenuRepresentation provides representation, content = content)
}
