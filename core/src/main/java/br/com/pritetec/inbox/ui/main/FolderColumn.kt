/*
 * Renders the main screen's folder column in one of two states, chosen by the device setting
 * folderColumnOpen: an open, resizable pane or a narrow icon rail. The open pane holds a collapse
 * button, the view bar and the folder pane. The rail holds an expand button and the same view
 * icons stacked vertically. Both states read view selection and unread count from MainViewModel
 * and write back through vm.select and vm.app.device.setFolderColumnOpen, so flipping the setting
 * recomposes FolderColumn into the other branch.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.data.PaneColumn
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.withShortcut
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.theme.paneBackground

/**
 * Stable test tags for the folder column.
 */
const val FOLDER_RAIL_TAG = "folder-rail"
const val FOLDER_COLLAPSE_TAG = "folder-collapse"
const val VIEW_BAR_TAG = "view-bar"

/**
 * Builds one tag per view string, so tests can find each view's icon by its view.
 */
fun viewIconTag(view: String): String = "view-icon-$view"

/**
 * Row of view-mode icon buttons.
 */
@Composable
fun ViewBar(vm: MainViewModel, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.testTag(VIEW_BAR_TAG),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { ViewIcons(vm) }
}

// Also rendered in the collapsed icon rail.
@Composable
private fun ViewIcons(vm: MainViewModel) {
    // Collecting both flows as state makes every icon recompose when the selection or the unread
    // count changes.
    val list by vm.list.collectAsState()
    val unreadCount by vm.app.unread.collectAsState()
    for (node in ViewNode.entries) {
        // Only the Unread entry shows a count, and only when it is positive: with 3 unread its tip
        // is its label followed by " · 3", while with 0 it is the bare label.
        val label = if (node == ViewNode.Unread && unreadCount > 0) {
            "${node.label} · $unreadCount"
        } else {
            node.label
        }
        // The per-view test tag sits on a wrapping Box rather than on the IconAction itself.
        Box(Modifier.testTag(viewIconTag(node.view))) {
            // An icon shows as selected when the list's current selection equals a View selection
            // for this node's view, the same value its click passes to vm.select.
            IconAction(
                icon = node.icon,
                tip = label,
                selected = list.selection == Selection.View(node.view),
                onClick = { vm.select(Selection.View(node.view)) },
            )
        }
    }
}

// Resizable folder column when open; a narrow icon rail when collapsed.
@Composable
fun FolderColumn(vm: MainViewModel, widths: ColumnWidths) {
    val settings by vm.app.device.settings.collectAsState()
    val surfaceColor = MaterialTheme.colorScheme.paneBackground
    // The setting alone decides which branch renders, and the two buttons below are its only
    // writers here.
    if (settings.folderColumnOpen) {
        // The pane's width comes from the shared ColumnWidths under PaneColumn.Folders, and it is
        // resized from its End edge.
        ResizablePane(
            widths = widths,
            column = PaneColumn.Folders,
            edge = ResizeEdge.End,
        ) {
            AreaBox(
                vm = vm,
                area = FontArea.Folders,
                modifier = Modifier.fillMaxSize().background(surfaceColor),
            ) {
                Column(Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 2.dp, end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(modifier = Modifier.testTag(FOLDER_COLLAPSE_TAG)) {
                            IconAction(
                                icon = FaGlyph.ChevronsLeft,
                                tip = withShortcut("Recolher as pastas", ShortcutAction.ToggleFolderColumn),
                                onClick = { vm.app.device.setFolderColumnOpen(false) },
                            )
                        }
                        Spacer(Modifier.width(14.dp))
                        // Weight 1 gives the view bar whatever row width is left after the chevron
                        // button and the 14 dp spacer.
                        ViewBar(vm, modifier = Modifier.weight(1f))
                    }
                    // The folder pane sits under the header row inside the full-size column.
                    FolderPane(vm)
                }
            }
        }
    } else {
        // A Row is used so the vertical divider sits beside the rail rather than below it.
        Row(Modifier.fillMaxHeight()) {
            AreaBox(
                vm = vm,
                area = FontArea.Folders,
                modifier = Modifier.fillMaxHeight().background(surfaceColor),
            ) {
                // IntrinsicSize.Max sizes the rail to its widest child, so it stays as narrow as
                // its icons allow.
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(IntrinsicSize.Max)
                        .padding(4.dp)
                        .testTag(FOLDER_RAIL_TAG),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    IconAction(
                        icon = FaGlyph.ChevronsRight,
                        tip = withShortcut("Abrir as pastas", ShortcutAction.ToggleFolderColumn),
                        onClick = { vm.app.device.setFolderColumnOpen(true) },
                    )
                    HorizontalDivider(Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                    ViewIcons(vm)
                }
            }
            // The divider separates the collapsed rail from the column next to it.
            VerticalDivider()
        }
    }
}
