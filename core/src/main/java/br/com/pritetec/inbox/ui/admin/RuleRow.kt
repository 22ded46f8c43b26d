/*
 * Draws one mail-rule row for the admin list, with a narrow and a wide layout. RuleListRow picks
 * the layout from LocalNarrowWindow and builds it from the same parts: RuleTexts, RuleControls
 * and, for editable rules, move arrows. Every row action comes from the RuleRowActions it
 * receives, and the only date formatting goes through the view model. ArrowButton is public and
 * draws a single up or down arrow.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.Tip

/** Prefixo do tag de teste de uma linha de regra (seguido do id da regra). */
const val RULE_ROW_TAG_PREFIX = "rule-row-"

@Composable
fun RuleListRow(vm: AdminViewModel, r: MailRule, summary: String, actions: RuleRowActions) {
    // Both layouts share this modifier, so the row always fills the width, keeps its vertical
    // padding and has a test tag built from the rule id, for example "rule-row-" followed by that
    // id.
    val modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 6.dp)
        // Âncora estável pra testes, sem depender do texto da linha.
        .testTag(RULE_ROW_TAG_PREFIX + r.id)

    // On a narrow window the texts get a full line of their own, and the arrows and controls move
    // to a second line below them.
    if (LocalNarrowWindow.current) {
        // Estreito: textos numa linha; setas de mover (só se editável) e
        // controles numa segunda.
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            RuleTexts(vm, r, summary, actions, Modifier.fillMaxWidth())
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (r.canEdit) MoveArrows(!actions.canUp, !actions.canDown, actions.move)
                // This empty weighted box takes up all the free width, which pushes RuleControls
                // to the right edge while the arrows stay on the left.
                Box(Modifier.weight(1f))
                RuleControls(r, actions)
            }
        }
    } else {
        // Regra não editável ([MailRule.canEdit] = false) não mostra setas de
        // mover. Horizontal: (setas?) + textos + controles.
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (r.canEdit) MoveArrows(!actions.canUp, !actions.canDown, actions.move)
            // The weight gives the texts whatever width the arrows and controls leave, so a long
            // summary shrinks instead of pushing the controls off the row.
            RuleTexts(vm, r, summary, actions, Modifier.weight(1f))
            RuleControls(r, actions)
        }
    }
}

/** Nome + resumo + acertos: a área "tocar pra editar" da linha. */
@Composable
private fun RuleTexts(vm: AdminViewModel, r: MailRule, summary: String, actions: RuleRowActions, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    // The whole column calls actions.edit when tapped. Read-only rules use this same callback from
    // their "Ver" button, so edit also serves as view.
    Column(
        modifier = modifier.clickable(onClick = actions.edit),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // A blank name shows "(sem nome)". A disabled rule draws its name in onSurfaceVariant, so
        // it looks dimmed next to enabled rules.
        Text(
            r.name.ifBlank { "(sem nome)" },
            style = MaterialTheme.typography.bodyMedium,
            color = if (r.enabled) colors.onSurface else colors.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
        )
        // The summary is cut to two lines with an ellipsis, which keeps the row height bounded
        // however long the summary text is.
        Text(
            summary,
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            hitsText(vm, r),
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
        )
    }
}

/** Controles da linha: se editável, toggle, editar e menu; senão só "Ver". */
@Composable
private fun RuleControls(r: MailRule, actions: RuleRowActions) {
    // canEdit controls both this and the move arrows in RuleListRow. A rule that can't be edited
    // gets neither the switch, the edit button nor the menu.
    if (r.canEdit) {
        // The tip text follows the rule's current state, so it tells the user what tapping the
        // switch will do next.
        Tip(if (r.enabled) "Ligado: desligar o filtro" else "Desligado: ligar o filtro") {
            Switch(
                checked = r.enabled,
                onCheckedChange = actions.toggle,
                // Descrição pro leitor de tela.
                modifier = Modifier.semantics { contentDescription = "Ligar ${r.name}" },
            )
        }
        // This button and a tap on the texts call the same actions.edit.
        IconAction(FaGlyph.PenToSquare, "Editar o filtro", onClick = actions.edit)
        RuleRowMenu(actions)
    } else {
        // Regra não editável: só a ação de ver.
        IconAction(FaGlyph.Eye, "Ver o filtro", onClick = actions.edit)
    }
}

/** Linha de acertos: estado (se desligada), contagem e data do último acerto. */
private fun hitsText(vm: AdminViewModel, r: MailRule): String {
    // With enabled = false, hits = 3 and a lastHitAt set, the result is "Desligado · 3 acertos ·
    // último em " followed by vm.formatDate of that value.
    val state = if (r.enabled) "" else "Desligado · "
    // Only 0 and 1 get their own wording. Every other value goes through the plural template.
    val count = when (r.hits) {
        0 -> "nenhum acerto ainda"
        1 -> "1 acerto"
        else -> "${r.hits} acertos"
    }
    // When lastHitAt is null the date part becomes an empty string, so the text ends right after
    // the count.
    val last = r.lastHitAt?.let { " · último em ${vm.formatDate(it)}" }.orEmpty()
    return state + count + last
}

/** Ações da regra (duplicar, excluir) num menu. */
@Composable
private fun RuleRowMenu(actions: RuleRowActions) {
    // The open flag is remembered separately for each row, so opening one row's menu does not open
    // any other.
    var open by remember { mutableStateOf(false) }
    Box {
        IconAction(FaGlyph.EllipsisVertical, "Mais ações do filtro") { open = true }
        AppMenu(open, onDismiss = { open = false }) {
            // Each item sets open to false before running its action, so the menu closes whether
            // or not the duplicate or delete changes the list.
            CompactMenuItem(
                icon = { FaIcon(FaGlyph.Clone, "Duplicar") },
                onClick = { open = false; actions.duplicate() },
                label = { Text("Duplicar") },
            )
            CompactMenuItem(
                icon = { FaIcon(FaGlyph.TrashCan, "Excluir", tint = MaterialTheme.colorScheme.error) },
                onClick = { open = false; actions.delete() },
                label = { Text("Excluir", color = MaterialTheme.colorScheme.error) },
            )
        }
    }
}

/** Seta de uma linha: ativa na cor primária, desabilitada em cinza. */
@Composable
fun ArrowButton(up: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // This text is used both as the tooltip and as the content description for screen readers.
    val desc = if (up) "Subir (roda antes)" else "Descer (roda depois)"
    val colors = MaterialTheme.colorScheme
    Tip(desc) {
        // Both directions use the ArrowUp glyph, and down turns it by 180 degrees. clickable comes
        // before padding, so the 6 dp padding is part of the touch area. When disabled, the click
        // is turned off and the arrow is drawn in outlineVariant.
        FaIcon(
            glyph = FaGlyph.ArrowUp,
            contentDescription = desc,
            modifier = Modifier
                .clickable(enabled = enabled, onClick = onClick)
                .padding(6.dp)
                .rotate(if (up) 0f else 180f),
            tint = if (enabled) colors.primary else colors.outlineVariant,
        )
    }
}
