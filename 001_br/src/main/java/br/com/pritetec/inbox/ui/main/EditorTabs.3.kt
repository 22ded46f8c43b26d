package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Tip
import br.com.pritetec.inbox.ui.theme.LocalExtraColors
import br.com.pritetec.inbox.ui.theme.paneBackground

/** Largura/altura padrão das abas. */
private val TAB_WIDTH = 180.dp
private val TAB_HEIGHT = 50.dp

/**
 * Uma aba do painel central: ícone + rótulo curto + indicador de status discreto (bolinha)
 * + botão de fechar, num formato de aba de navegador (altura fixa).
 * A aba selecionada fica destacada (superfície de painel + contorno sutil que a "conecta" ao
 * conteúdo logo abaixo). Status secundário ("enviando…", "alteração não salva" etc.) vira uma
 * bolinha colorida pequena ao lado do rótulo, com o texto completo em tooltip, em vez de uma
 * segunda linha roubando altura.
 */
@Composable
private fun ContentTab(
    info: TabInfo,
    onSelect: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = TAB_WIDTH,
) {
    val title = info.title
    val icon = info.icon
    val status = info.status
    val selected = info.selected
    val closeTag = info.closeTag
    val colors = MaterialTheme.colorScheme
    // Only the top corners are rounded, so the flat bottom edge meets the content below.
    val shape = RoundedCornerShape(topStart = 9.dp, topEnd = 9.dp)
    val containerColor = if (selected) colors.paneBackground else Color.Transparent
    val contentColor = if (selected) colors.onSurface else colors.onSurfaceVariant
    val stroke = if (selected) BorderStroke(1.dp, colors.outlineVariant) else null
    // Order matters: pointerInput sits before clip and covers the full tab bounds, and clip comes
    // before clickable so the ripple keeps to the rounded shape.
    Surface(
        modifier = modifier
            .width(width)
            .height(TAB_HEIGHT)
            // Clique com o botão do meio fecha a aba.
            .pointerInput(onClose) {
                // The key is onClose, so this loop restarts with the newest callback. It never
                // exits by itself and ends only when the modifier leaves composition or the key
                // changes.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only a press with the middle button closes. Events are not consumed, so
                        // clickable further down still gets its own clicks.
                        if (event.type == PointerEventType.Press && event.buttons.isTertiaryPressed) {
                            onClose()
                        }
                    }
                }
            }
            .clip(shape)
            .clickable(onClick = onSelect),
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        border = stroke,
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FaIcon(icon)
            // weight(1f) gives the title whatever width is left after the icon, dot and close
            // button, so a long title is cut with an ellipsis instead of pushing the close button
            // out.
            Text(
                text = title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.weight(1f),
            )
            // A null status shows no dot and leaves no gap.
            status?.let { TabStatusDot(it) }
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                tint = colors.onSurfaceVariant,
                modifier = Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onClose)
                    .testTag(closeTag),
            )
        }
    }
}

/**
 * Badge de status discreto: uma bolinha colorida pequena (cor carrega o significado —
 * ver paleta abaixo), com o texto completo disponível num tooltip em
 * vez de uma segunda linha de rótulo numa aba estreita.
 */
@Composable
private fun TabStatusDot(status: String) {
    val colors = MaterialTheme.colorScheme
    // Colors depend on the exact status text, so any change in wording elsewhere falls through to
    // the attention color.
    val color = when (status) {
        "falhou" -> colors.error
        "alteração não salva" -> colors.error
        "enviando…" -> colors.primary
        else -> LocalExtraColors.current.attention
    }
    Tip(status) {
        Box(
            Modifier.size(9.dp).clip(CircleShape).background(color)
        )
    }
}
