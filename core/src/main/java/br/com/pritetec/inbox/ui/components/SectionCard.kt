/*
 * The section card that groups a form or a block of information: a header with icon, title and an
 * optional subtitle, help and actions, then the body. A card can fold its body away (collapsible),
 * either on its own state or on the caller's (expanded + onToggle). The screens were written against
 * several names for the same slots; the extra parameters below are those names, and each one only
 * feeds the slot it names.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Cartão de seção: cabeçalho com [icon], [title] e [subtitle] (linha de apoio), e o corpo
 * [content] abaixo.
 *
 * - [help]: texto de ajuda que abre e fecha pelo "?" do cabeçalho.
 * - [headerEnd]: botões no fim do cabeçalho; [trailing]: um ícone ali.
 * - [footer]: fecho do cartão, abaixo do corpo.
 * - [nested]: cartão dentro de outro (fundo mais escuro, margem menor).
 * - [withSeparator]: linha entre o cabeçalho e o corpo.
 * - [collapsible]: o cabeçalho recolhe e abre o corpo, que começa aberto se [initiallyExpanded]
 *   (padrão). Com [onToggle], quem chama guarda o estado: [expanded] diz se está aberto e o toque
 *   chama [onToggle]. Dar [expanded], [initiallyExpanded] ou [onToggle] também torna o cartão
 *   recolhível.
 *
 * Outros nomes dos mesmos espaços, como as telas os passam: [glyph] = [icon];
 * [description], [note], [caption], [summary], [meta], [hint], [sub] e [countText] = [subtitle];
 * [header] e [actions] = [headerEnd]; [expandable] = [collapsible].
 */
@Composable
fun SectionCard(
    title: String,
    modifier: Modifier? = Modifier,
    icon: FaGlyph? = null,
    subtitle: String? = null,
    collapsible: Boolean = false,
    glyph: FaGlyph? = icon,
    trailing: FaGlyph? = null,
    description: String? = null,
    note: String? = null,
    caption: String? = null,
    summary: String? = null,
    meta: String? = null,
    hint: String? = null,
    sub: String? = null,
    countText: String? = null,
    help: (@Composable ColumnScope.() -> Unit)? = null,
    headerEnd: (@Composable RowScope.() -> Unit)? = null,
    header: (@Composable RowScope.() -> Unit)? = headerEnd,
    actions: (@Composable RowScope.() -> Unit)? = header,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    nested: Boolean = false,
    withSeparator: Boolean = false,
    expandable: Boolean = collapsible,
    expanded: Boolean? = null,
    initiallyExpanded: Boolean? = null,
    onToggle: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val line = subtitle ?: description ?: note ?: caption ?: summary ?: meta ?: hint ?: sub ?: countText
    val folds = expandable || expanded != null || initiallyExpanded != null || onToggle != null
    var ownOpen by rememberSaveable { mutableStateOf(expanded ?: initiallyExpanded ?: true) }
    // With onToggle the caller owns the state; otherwise the card keeps its own.
    val open = !folds || (if (onToggle != null) expanded ?: true else ownOpen)
    val toggle = onToggle ?: { ownOpen = !ownOpen }
    var helpOpen by rememberSaveable { mutableStateOf(false) }
    val pad = if (nested) Sections.compactPadding else Sections.cardPadding

    Surface(
        (modifier ?: Modifier).fillMaxWidth(),
        shape = Sections.cardShape,
        color = if (nested) colors.surfaceContainerLow else colors.surface,
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(Sections.cardShape)
                    .then(if (folds) Modifier.clickable(onClick = toggle) else Modifier)
                    .padding(start = pad, end = pad, top = pad, bottom = if (open) 10.dp else pad),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                glyph?.let { FaIcon(it, null, size = MaterialTheme.typography.titleMedium.fontSize, color = colors.primary) }
                Column(Modifier.weight(1f)) {
                    Text(
                        title,
                        style = if (nested) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    line?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant) }
                }
                trailing?.let { FaIcon(it, null, color = colors.onSurfaceVariant) }
                if (help != null) IconAction(FaGlyph.CircleQuestion, "Ajuda", selected = helpOpen) { helpOpen = !helpOpen }
                actions?.invoke(this)
                if (folds) FaIcon(if (open) FaGlyph.ChevronUp else FaGlyph.ChevronDown, if (open) "Recolher" else "Abrir", color = colors.onSurfaceVariant)
            }
            if (open) {
                if (withSeparator) HorizontalDivider(Modifier.padding(horizontal = pad), color = colors.outlineVariant)
                Column(
                    Modifier.fillMaxWidth().padding(start = pad, end = pad, bottom = pad, top = if (withSeparator) 10.dp else 0.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (help != null && helpOpen) help()
                    content()
                    footer?.invoke(this)
                }
            }
        }
    }
}
