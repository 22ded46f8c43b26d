/*
 * Renders the tab switcher menu: one row per open editor tab, then one row per open tool tab, then
 * a divider and a bulk action that closes every tab without pending changes. Editor tabs count as
 * having changes when hasContent() is true. Tool tabs count as having changes when their kind is
 * in the collected dirty set. Choosing a row selects that tab and then calls close, which lets the
 * caller dismiss the menu.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.Tip

/**
 * Test tag that lets UI tests find the bulk-close item.
 */
const val CLOSE_CLEAN_TABS_TAG = "close-clean-tabs"

@Composable
fun TabList(vm: MainViewModel, close: () -> Unit) {
    // The dirty set is collected as state, so this composable recomposes when it changes. It
    // drives both the red dots and the bulk-close filter.
    val dirtyIds by vm.tools.dirty.collectAsState()
    // Editor rows select their tab by clientUuid. The close button removes the tab but leaves the
    // menu open.
    vm.tabs.value.forEach { tab ->
        TabListItem(
            title = tab.tabTitle(),
            icon = FaGlyph.PenToSquare,
            dirty = tab.hasContent(),
            onOpen = { vm.selectTab(tab.state.value.clientUuid); close() },
            onClose = { vm.closeTab(tab) },
        )
    }
    // Tool rows are always listed after editor rows, and they open and close through vm.tools by
    // kind.
    vm.tools.tabs.value.forEach { tab ->
        TabListItem(
            title = tab.kind.title,
            icon = toolIcon(tab.kind),
            dirty = tab.kind in dirtyIds,
            onOpen = { vm.selectTool(tab.kind); close() },
            onClose = { vm.tools.close(tab.kind) },
        )
    }
    HorizontalDivider()
    // filterNot builds new lists before the first close call runs, so the loops never iterate a
    // collection they are changing.
    CompactMenuItem(
        title = { Text("Fechar abas sem alterações") },
        // Closes every editor and tool tab that has no pending changes.
        onClick = {
            vm.tabs.value.filterNot { it.hasContent() }.forEach { vm.closeTab(it) }
            vm.tools.tabs.value.filterNot { it.kind in dirtyIds }.forEach { vm.tools.close(it.kind) }
            close()
        },
        leading = { FaIcon(FaGlyph.Xmark, null) },
        modifier = Modifier.testTag(CLOSE_CLEAN_TABS_TAG),
    )
}

/**
 * Shared row layout for both tab kinds: leading icon, title with optional change dot, and a
 * trailing close button.
 */
@Composable
private fun TabListItem(
    title: String,
    icon: FaGlyph,
    dirty: Boolean,
    onOpen: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    CompactMenuItem(
        title = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight with fill = false lets a long title shrink to one ellipsized line while
                // the dot stays right beside it.
                Text(
                    title,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When there are pending changes, draws an 8dp circle in the theme's error color
                // with a tooltip.
                if (dirty) {
                    Tip("Com alterações") {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(colors.error))
                    }
                }
            }
        },
        onClick = onOpen,
        leading = { FaIcon(icon, null) },
        trailing = { IconAction(FaGlyph.Xmark, "Fechar", onClick = { onClose() }) },
    )
}
