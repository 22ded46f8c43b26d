package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.data.DevicePrefs
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.data.PaneColumn
import br.com.pritetec.inbox.ui.components.horizontalResizeIcon
import br.com.pritetec.inbox.ui.theme.FontAreaScope
import br.com.pritetec.inbox.ui.theme.fontAreaFocus

/** Test tag for each resizable pane column. */
fun paneTag(column: PaneColumn) = "pane-${column.name.lowercase()}"

/** Remembers the pane widths for [device] and keeps them following its settings flow. */
@Composable
fun rememberColumnWidths(device: DevicePrefs): ColumnWidths {
    // Keyed on device, so a different DevicePrefs gets a fresh ColumnWidths and any in-progress
    // width state is discarded.
    val widths = remember(device) { ColumnWidths(device) }
    // Keyed on widths, so collection restarts for each new instance and is cancelled when this
    // leaves composition.
    LaunchedEffect(widths) { device.settings.collect(widths::follow) }
    return widths
}

/**
 * Lays out a column pane at its persisted width, flanked by a thin full-height
 * drag divider on the [edge] side.
 */
@Composable
fun ResizablePane(widths: ColumnWidths, column: PaneColumn, edge: ResizeEdge, content: @Composable BoxScope.() -> Unit) {
    val width = widths.state(column)
    val density = LocalDensity.current
    // Dragging the right edge rightward / the left edge leftward widens the pane.
    val sign = if (edge == ResizeEdge.End) 1 else -1
    // Drag deltas arrive in pixels and are converted to dp before applying the sign, then clamped
    // to the column's min..max. At density 2, a 10px drag is 5dp. On a Start edge, dragging left
    // by 10px gives -5dp × -1, so the pane grows by 5dp. The width is saved only when the drag
    // stops, not on every delta.
    val resizer: @Composable () -> Unit = {
        ColumnResizer(
            onDrag = { dx -> width.floatValue = (width.floatValue + sign * with(density) { dx.toDp().value }).coerceIn(column.min.toFloat(), column.max.toFloat()) },
            onStop = { widths.save(column) },
        )
    }
    Row(Modifier.fillMaxHeight()) {
        // The divider goes before the pane for Start and after it for End, so exactly one is
        // drawn.
        if (edge == ResizeEdge.Start) resizer()
        Box(Modifier.width(width.floatValue.dp).fillMaxHeight().testTag(paneTag(column)), content = content)
        if (edge == ResizeEdge.End) resizer()
    }
}

/** Wraps [content] in [area]'s font scope; font steps and focus inside it go
 *  to the screen for that area. */
@Composable
fun AreaBox(vm: MainViewModel, area: FontArea, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier.fontAreaFocus(
            onCtrlWheel = { vm.screen.stepFont(it) },
            onEnter = { vm.screen.focusArea(area) },
        ),
    ) { FontAreaScope(area, content) }
}

/**
 * The draggable divider between two columns: tinted with the primary container
 * color while hovered, shows the horizontal resize cursor, reports drags to
 * [onDrag] and calls [onStop] when a drag ends.
 */
@Composable
private fun ColumnResizer(onDrag: (Float) -> Unit, onStop: () -> Unit) {
    // Remembered so hover state survives recomposition while the divider is being dragged.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val colors = MaterialTheme.colorScheme
    val state = rememberDraggableState { onDrag(it) }
    Box(
        Modifier.width(5.dp).fillMaxHeight()
            .hoverable(source)
            .pointerHoverIcon(horizontalResizeIcon)
            .background(if (hovered) colors.primaryContainer else colors.surfaceContainer)
            .draggable(state, Orientation.Horizontal, onDragStopped = { onStop() }),
    )
}
