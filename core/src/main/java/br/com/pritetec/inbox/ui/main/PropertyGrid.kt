package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.ChipsNode
import br.com.pritetec.inbox.api.DataNode
import br.com.pritetec.inbox.api.FieldMedia
import br.com.pritetec.inbox.api.MediaNode
import br.com.pritetec.inbox.api.ProjectField
import br.com.pritetec.inbox.api.ProjectFieldFormat
import br.com.pritetec.inbox.api.ValueNode
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction

/** Tag prefix de cada chip de campo. */
const val FIELD_CHIP_TAG_PREFIX = "field-chip-"

/** Largura mínima de uma célula da grade; define quantas colunas cabem na largura disponível. */
private val CELL_MIN_WIDTH = 190.dp
private const val MAX_COLUMNS = 4

/** Textos acima deste tamanho (após formatação via [ProjectFieldFormat]) ocupam a linha inteira. */
private const val WIDE_TEXT = 40

/** Fração da largura ocupada pelo rótulo na linha do fallback de uma coluna. */
private const val ROW_LABEL_WEIGHT = 0.42f

/** Nó exibido como avatar no topo da grade, fora das linhas de campos. */
private fun isAvatar(n: DataNode): Boolean {
    // A sensitive avatar value is not treated as an avatar. It falls into the regular fields and
    // is shown hidden by SensitiveValue.
    if (n is ValueNode && n.field.type == "avatar" && !n.field.sensitive && FieldMedia.isUrl(n.field.text() ?: "")) return true
    if (n is MediaNode && n.type == "avatar") return true
    return false
}

private fun avatarUrls(n: DataNode): List<String> = when (n) {
    is MediaNode -> n.urls
    is ValueNode -> listOfNotNull(n.field.text()?.trim())
    else -> emptyList()
}

/**
 * Um conteúdo "largo" ocupa uma linha inteira do grid. Um [ChipsNode] é sempre largo; um [MediaNode]
 * fica compacto até 2 URLs. O restante decide pelo comprimento do texto formatado.
 */
private fun wide(n: DataNode): Boolean = when {
    n is ChipsNode -> true
    n is MediaNode -> n.urls.size > 2
    // A sensitive value is never wide, since its text stays hidden by default. A null display
    // counts as length 0.
    n is ValueNode && !n.field.sensitive -> (ProjectFieldFormat.display(n.field)?.length ?: 0) > WIDE_TEXT
    else -> false
}

/** Divide [nodes] em linhas seguindo a ordem original; um conteúdo [wide] ocupa sua própria linha. */
private fun gridRows(nodes: List<DataNode>, columns: Int): List<List<DataNode>> {
    val rows = mutableListOf<List<DataNode>>()
    var current = mutableListOf<DataNode>()
    for (n in nodes) {
        if (wide(n)) {
            // The pending partial row is closed before the wide node, so the original order is
            // kept. That short row is later padded by GridRow.
            if (current.isNotEmpty()) rows.add(current)
            rows.add(listOf(n))
            current = mutableListOf()
        } else {
            current.add(n)
            if (current.size == columns) {
                rows.add(current)
                current = mutableListOf()
            }
        }
    }
    // Keeps a trailing row that never reached the column count. With no nodes at all, the result
    // is empty.
    if (current.isNotEmpty()) rows.add(current)
    return rows
}

/**
 * Detalhes do card em grade responsiva: avatares numa linha própria no topo, e os demais campos em
 * colunas conforme a largura disponível (uma coluna só em painéis estreitos).
 */
@Composable
fun PropertyGrid(nodes: List<DataNode>) {
    val avatars = nodes.filter { isAvatar(it) }
    val rest = nodes.filterNot { isAvatar(it) }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Cell count is the whole number of 190dp cells that fit, kept between 1 and MAX_COLUMNS.
        // For example, 500dp gives 2 columns, 900dp is capped at 4, and 150dp still gets 1.
        val columns = (maxWidth / CELL_MIN_WIDTH).toInt().coerceIn(1, MAX_COLUMNS)
        Column(verticalArrangement = Arrangement.spacedBy(if (columns == 1) 8.dp else 12.dp)) {
            if (avatars.isNotEmpty()) {
                // Every avatar node is merged into one row under the first avatar's key, with all
                // their URLs in order.
                AvatarRow(avatars.first().key, avatars.flatMap { avatarUrls(it) })
            }

            // The one-column path lays out every node on its own line, so wide nodes need no
            // special handling here.
            if (columns == 1) {
                rest.forEach { PropertyRow(it) }
            } else {
                gridRows(rest, columns).forEach { row -> GridRow(row, columns) }
            }
        }
    }
}

@Composable
private fun GridRow(row: List<DataNode>, columns: Int) {
    // A lone wide node spans the full width with no spacers. Any other row is padded out to the
    // full column count.
    val renderedColumns = if (row.size == 1 && wide(row[0])) 1 else columns
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        row.forEach { n ->
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                val count = when (n) {
                    is ChipsNode -> n.items.size
                    is MediaNode -> n.urls.size
                    else -> null
                }
                PropertyLabel(n.label, count)
                PropertyValue(n)
            }
        }
        // Empty weighted spacers fill the missing slots so a short row keeps the same cell widths
        // as a full one. With 3 columns and 2 nodes, one spacer is added and each cell stays at a
        // third.
        repeat(renderedColumns - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

/**
 * Fallback de uma coluna só (painéis muito estreitos). Chips e mídia ficam com o rótulo acima do
 * valor; os demais campos, com o rótulo à esquerda do valor.
 */
@Composable
private fun PropertyRow(n: DataNode) {
    when (n) {
        is ChipsNode, is MediaNode -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val count = when (n) {
                is ChipsNode -> n.items.size
                is MediaNode -> n.urls.size
                else -> null
            }
            PropertyLabel(n.label, count)
            PropertyValue(n)
        }

        else -> Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier
                    .weight(ROW_LABEL_WEIGHT)
                    .padding(top = 2.dp)
            ) {
                PropertyLabel(n.label)
            }
            // The label and value split the width 0.42 to 0.58.
            Column(modifier = Modifier.weight(1f - ROW_LABEL_WEIGHT)) { PropertyValue(n) }
        }
    }
}

@Composable
private fun PropertyLabel(text: String, count: Int? = null) {
    Text(
        text = if (count != null && count > 1) "$text · $count" else text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
}

@Composable
private fun PropertyValue(n: DataNode) {
    when (n) {
        is ChipsNode -> FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The tag combines the node key and item index, such as "field-chip-<key>-0", so each
            // chip stays unique within the node.
            n.items.forEachIndexed { i, t -> Chip(t, Modifier.testTag("$FIELD_CHIP_TAG_PREFIX${n.key}-$i")) }
        }

        is MediaNode -> MediaIcons(n.key, n.type, n.urls)
        is ValueNode -> FieldValue(n.field)
        else -> {}
    }
}

/**
 * Valor de um [ProjectField]: oculto com toggle de revelação se sensível, emblema, mídia ou link
 * quando o valor é URL, ou então texto selecionável.
 */
@Composable
fun FieldValue(f: ProjectField) {
    when {
        // Sensitivity is checked first, so a sensitive badge, media or URL field is also hidden.
        f.sensitive -> SensitiveValue(f)

        f.type == "badge" -> ToneBadge(f.text().orEmpty(), f.tone)

        // Media types only render as media when the text is a URL. Otherwise they fall through to
        // the text branches below.
        f.type in FieldMedia.TYPES && FieldMedia.isUrl(f.text().orEmpty()) -> MediaIcons(f.key, f.type, listOf(f.text().orEmpty().trim()))

        (f.type == "url" || f.type == "text") && FieldMedia.isUrl(f.text().orEmpty()) -> LinkValue(f.key, f.text().orEmpty().trim())

        else -> SelectionContainer {
            Text(
                text = ProjectFieldFormat.display(f).orEmpty(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/** Oculto por padrão; um ícone de olho revela/oculta no local. */
@Composable
private fun SensitiveValue(f: ProjectField) {
    // Keyed by the field key, so a different field shown here starts hidden again.
    var visible by remember(f.key) { mutableStateOf(false) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (visible) {
            SelectionContainer {
                Text(text = ProjectFieldFormat.display(f).orEmpty(), style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // The placeholder has a fixed length that does not depend on the value.
            Text("••••••", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        IconAction(
            if (visible) FaGlyph.EyeSlash else FaGlyph.Eye,
            if (visible) "Esconder ${f.label}" else "Mostrar ${f.label}",
            onClick = { visible = !visible }
        )
    }
}

/** Emblema de status com fundo e texto coloridos conforme o tom. */
@Composable
fun ToneBadge(text: String, tone: String?) {
    val colors = MaterialTheme.colorScheme
    val (bg, fg) = when (tone) {
        "success" -> Color(0x2E2E9E5B) to Color(0xFF2E8B57)
        "danger" -> colors.errorContainer to colors.onErrorContainer
        "warning" -> colors.tertiaryContainer to colors.onTertiaryContainer
        else -> colors.surfaceContainerHigh to colors.onSurface
    }
    Surface(shape = CircleShape, color = bg) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = fg,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/** Um chip simples (fundo de cor, sem borda) para um item de [ChipsNode]. */
@Composable
private fun Chip(text: String, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = colors.secondaryContainer
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = colors.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
