package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.composer.ComposerState
import br.com.pritetec.inbox.ui.composer.ComposerViewModel

private fun readComposerState(s: State<ComposerState>): ComposerState = s.value

private fun readTabs(s: State<List<ComposerViewModel>>): List<ComposerViewModel> = s.value

private fun readActive(s: State<ComposerViewModel>): ComposerViewModel = s.value

private fun readAccounts(s: State<List<Account>>): List<Account> = s.value

private fun readTools(s: State<List<ToolTab>>): List<ToolTab> = s.value

private fun readActiveTool(s: State<ToolKind>): ToolKind = s.value

private fun readDirtyTools(s: State<Set<ToolKind>>): Set<ToolKind> = s.value

private fun readPhone(s: State<Boolean>): Boolean = s.value

private fun readMenu(s: MutableState<Boolean>): Boolean = s.value

private fun writeMenu(s: MutableState<Boolean>, open: Boolean) { s.value = open }

/**
 * Returns the bare dp number, not pixels. 120.dp reads as 120f.
 */
private fun readViewport(s: MutableState<Dp>): Float = s.value.value

private fun writeViewport(s: MutableState<Dp>, value: Float) { s.value = value.dp }

// Stores the measured width of the tab strip, converted from pixels to dp.
private fun onViewportSized(density: Density,
                            viewport: MutableState<Dp>, size: IntSize) {
    writeViewport(viewport, with(density) { size.width.toDp() }.value)
}

@Composable
private fun spaceTabContent(iconOnly: Boolean, s: MainSpace, shown: Boolean, newMail: Boolean) {
    Row(
        Modifier.padding(horizontal = if (iconOnly) 10.dp else 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only Projects gets the building glyph. Every other space falls back to the house.
        val icon = if (s == MainSpace.Projects) FaGlyph.Building else FaGlyph.House
        // In icon-only mode the title becomes the icon's content description, so screen readers
        // still get a label for the space even though no text is drawn.
        if (iconOnly) FaIcon(icon, s.title)
        else {
            // No content description here because the Text beside the icon already carries the
            // title, and a second one would be announced twice.
            FaIcon(icon, null, Modifier.padding(end = 6.dp))
            Text(
                s.title, style = MaterialTheme.typography.labelLarge,
                fontWeight = if (shown) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
        }
        // The new-mail dot is drawn in both icon-only and labelled modes.
        if (newMail) NewMailDot()
    }
}
