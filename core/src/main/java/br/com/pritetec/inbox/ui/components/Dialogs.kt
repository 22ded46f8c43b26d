package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Tooltip for a desktop pointer. The state is persistent (`isPersistent = true`), so the popup has
 * no auto-dismiss timer; it is dismissed on hover-out or when a modal opens — see [TipBox] and
 * [tipHover]. The popup body is wrapped in [PopoverSurface]. With a null [text] there is no tip and
 * only [content] is shown.
 */
@Composable
fun Tip(text: String?, content: @Composable () -> Unit) {
    if (text == null) {
        content()
        return
    }
    // Each call remembers its own state, so sibling tips show and hide independently.
    TipBox(text, rememberTooltipState(isPersistent = true), content)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TipBox(text: String, state: TooltipState, content: @Composable () -> Unit) {
    // This scope is cancelled when TipBox leaves the composition, so work launched from the hover
    // handler cannot outlive the tip.
    val scope = rememberCoroutineScope()
    // Density handed to the hover handler (see tipHover).
    val density = LocalDensity.current.density
    // Hide this tip while any modal is open.
    LaunchedEffect(state) {
        // snapshotFlow only emits when the combined value changes, so dismiss runs once each time
        // a modal opens over a visible tip. Keying on state restarts the collector if a new state
        // is passed.
        snapshotFlow { OpenModals.any && state.isVisible }
            .collect { if (it) state.dismiss() }
    }
    androidx.compose.material3.TooltipBox(
        positionProvider = androidx.compose.material3.TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PopoverSurface { Text(text, style = MaterialTheme.typography.bodySmall) } },
        state = state,
        // The built-in user input handling is off when tips follow the mouse.
        enableUserInput = !tipsFollowMouse,
    ) {
        // The hover modifier sits on a wrapper Box, so callers' content needs no hover handling of
        // its own.
        Box(Modifier.tipHover(state, scope, density)) { content() }
    }
}

/**
 * An icon-only action button that shows a hover tooltip. [tip] is used as both the tooltip text and
 * the button's content description. Pass [selected] to highlight it as an active toggle.
 */
@Composable
fun IconAction(icon: FaGlyph, tip: String, selected: Boolean = false, onClick: () -> Unit) {
    Tip(tip) {
        val bg = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
        Surface(shape = MaterialTheme.shapes.small, color = bg,
            modifier = Modifier.semantics { contentDescription = tip }.clickable(onClick = onClick)) {
            FaIcon(icon, null, modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                color = MaterialTheme.colorScheme.primary, alpha = if (selected) DUOTONE_ACTIVE_ALPHA else DUOTONE_SECONDARY_ALPHA)
        }
    }
}

/**
 * A text action button (icon + label) that shows a hover tooltip with a longer text. [danger]
 * tints it with the error colour (e.g. deleting for good).
 */
@Composable
fun LabeledAction(
    icon: FaGlyph,
    label: String,
    tip: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    Tip(tip) {
        val accent = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        TextButton(
            onClick = onClick, modifier = modifier, enabled = enabled,
            colors = ButtonDefaults.textButtonColors(contentColor = accent),
        ) {
            // FaIcon is given an explicit color, so it has to follow enabled by hand.
            val tint = if (enabled) accent else MaterialTheme.colorScheme.onSurfaceVariant
            FaIcon(icon, null, modifier = Modifier.padding(end = 6.dp), color = tint)
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    }
}
