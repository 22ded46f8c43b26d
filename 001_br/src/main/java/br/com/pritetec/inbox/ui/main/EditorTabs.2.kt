package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.FaGlyph

/**
 * Mantém a aba ativa rolada para a janela visível. Só reposiciona se a aba cair
 * fora da faixa visível. Sem aba ativa, não faz nada.
 */
@Composable
private fun KeepActiveTabVisible(scroll: ScrollState, activeIndex: Int?, tabWidth: Dp) {
    val tabPx = with(LocalDensity.current) { tabWidth.toPx() }
    // Keyed on maxValue as well, so the check reruns once the content width changes, not only when
    // the active tab does.
    LaunchedEffect(activeIndex, scroll.maxValue) {
        val index = activeIndex ?: return@LaunchedEffect
        // Assumes every tab is exactly tabWidth wide with no gaps, so the index maps directly to
        // an offset.
        val start = (index * tabPx).toInt()
        // The range holds every start offset at which the whole tab fits in the viewport. The end
        // is clamped at zero so a viewport narrower than one tab still gives a valid range.
        // Example: tab 100px, viewport 350px, scroll 200 gives 200..450. Tab 3 starts at 300 and
        // stays put. Tab 5 starts at 500 and is scrolled to.
        val visible = scroll.value..(scroll.value + (scroll.viewportSize - tabPx.toInt()).coerceAtLeast(0))
        // Capped at maxValue so the last tabs scroll only as far as the content allows.
        if (start !in visible) scroll.animateScrollTo(start.coerceAtMost(scroll.maxValue))
    }
}

@Composable
private fun SpaceTab(
    s: MainSpace,
    shown: Boolean,
    newMail: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    iconOnly: Boolean = false,
) {
    val cs = MaterialTheme.colorScheme
    // Aba ativa: fundo primaryContainer sem borda; inativa: fundo transparente com borda fina.
    val containerColor = if (shown) cs.primaryContainer else Color.Transparent
    val contentColor = if (shown) cs.onPrimaryContainer else cs.onSurfaceVariant
    val shape = RoundedCornerShape(SPACE_RADIUS)
    // Clipping before clickable keeps the ripple inside the rounded corners.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(SPACE_RADIUS))
            .clickable(onClick = onClick),
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        border = if (shown) null else BorderStroke(1.dp, cs.outlineVariant),
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .padding(horizontal = if (iconOnly) 0.dp else 8.dp),
            horizontalArrangement = if (iconOnly) Arrangement.Center else Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (iconOnly) {
                Box(contentAlignment = Alignment.Center) {
                    spaceIcon(s, shown)
                }
            } else {
                // fill = false lets the label shrink and ellipsize, leaving room for the trailing
                // content.
                Row(
                    modifier = Modifier.weight(1f, fill = false).padding(end = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    spaceIcon(s, shown)
                    Text(
                        spaceLabel(s),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                if (s != MainSpace.Pinned) {
                    spaceTabContent(iconOnly, s, shown, newMail)
                }
            }
        }
    }
}

/**
 * Exhaustive when: a new ToolKind will not compile until it gets a glyph here. Help and
 * TemplateHelp share one glyph.
 */
fun toolIcon(kind: ToolKind): FaGlyph = when (kind) {
    ToolKind.Outbox -> FaGlyph.InboxOut
    ToolKind.Admin -> FaGlyph.Gear
    ToolKind.Appearance -> FaGlyph.TextSize
    ToolKind.MyAccount -> FaGlyph.CircleUser
    ToolKind.Shortcuts -> FaGlyph.Keyboard
    ToolKind.TemplateHelp -> FaGlyph.CircleQuestion
    ToolKind.AiReplies -> FaGlyph.Sparkles
    ToolKind.Help -> FaGlyph.CircleQuestion
}
