package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Tip
import br.com.pritetec.inbox.ui.labels.ThreadLabelItems

/** Test tag of the selection bar. */
const val BULK_BAR_TAG = "bulk-bar"

/** Alpha of the icon of a disabled action. */
private const val DISABLED_ALPHA = 0.45f

/**
 * The selection bar: the count on the left, the actions for the
 * [MainViewModel.targetIds] threads on the right, and a clear (×) at the very
 * end, apart from the rest.
 */
@Composable
fun BulkBar(vm: MainViewModel, list: ListState) {
    // The count comes from the picked ids, while every action below acts on vm.targetIds(); the
    // two lists are not required to be the same.
    val count = list.picked.ids.size
    val ids = vm.targetIds()
    // Which action groups are offered is decided by ThreadChoice.
    val choice = ThreadChoice(vm, ids)
    // Captures the ids of this composition, so a click acts on the targets shown when the bar was
    // drawn.
    val run = { action: ThreadAction -> vm.actions.run(ids, action) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(BULK_BAR_TAG),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One gets the singular, so zero gives "0 selecionadas".
            Text(
                if (count == 1) "1 selecionada" else "$count selecionadas",
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(start = 4.dp, end = 8.dp),
            )

            // Flows onto a second, right-aligned row when the window is too narrow,
            // so the actions and the clear × never get pushed off screen.
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.End),
            ) {
                LabeledAction(
                    FaGlyph.EnvelopeOpen,
                    "Lida",
                    "Marcar como lida",
                ) { run(ThreadAction.Read) }
                LabeledAction(
                    FaGlyph.Envelope,
                    "Não lida",
                    "Marcar como não lida",
                ) { run(ThreadAction.Unread) }
                // This returns only from the FlowRow content, so a read-only selection keeps Read
                // and Unread, and the divider and clear × after the FlowRow still show.
                if (choice.readOnly) return@FlowRow
                if (choice.organize) OrganizeActions(vm, ids, choice)
                if (choice.trash) TrashActions(vm, ids, choice)
                if (choice.deleteForever) {
                    val forever = "Excluir definitivamente, sem a Lixeira (Shift+Delete; pede confirmação)"
                    // Tinted as danger everywhere except the Trash.
                    LabeledAction(FaGlyph.TrashCan, "Excluir de vez", forever, danger = !choice.inTrash) {
                        // true means delete forever, skipping the Trash; TrashActions passes false
                        // to move to the Trash instead.
                        vm.actions.delete(ids, true)
                    }
                }
            }

            // The divider and clear sit outside the FlowRow, so they stay on the first row when
            // the actions wrap.
            VerticalDivider(
                modifier = Modifier
                    .height(22.dp)
                    .padding(horizontal = 4.dp),
            )
            LabeledAction(FaGlyph.Xmark, "Limpar", "Limpar a seleção (Esc)") {
                vm.clearSelection()
            }
        }
    }
}

/**
 * The mailbox group — labels, category, move, archive. In the Trash only labels
 * and category are offered.
 */
@Composable
private fun OrganizeActions(vm: MainViewModel, ids: List<Long>, choice: ThreadChoice) {
    MenuButton(FaGlyph.Tags, "Etiquetas", "Ligar ou desligar etiquetas (teclas 1 a 9)") { close ->
        ThreadLabelItems(vm, ids, close)
    }
    CategoryButton(vm, ids)
    // In the Trash this returns before Move and Archive, so only labels and category remain.
    if (choice.inTrash) return
    MenuButton(FaGlyph.Folder, "Mover", "Mover para uma pasta da conta") { close ->
        MoveItems(vm, ids, close)
    }
    LabeledAction(FaGlyph.BoxArchive, "Arquivar", "Arquivar as selecionadas") {
        vm.actions.run(ids, ThreadAction.Archive)
    }
}

/** The danger set, for the folder the open thread is in. */
@Composable
private fun TrashActions(vm: MainViewModel, ids: List<Long>, choice: ThreadChoice) {
    val run = { action: ThreadAction -> vm.actions.run(ids, action) }
    // In the Trash only Restore is offered here; the early return skips spam, report and delete.
    // Deleting forever is offered by BulkBar through choice.deleteForever.
    if (choice.inTrash) {
        LabeledAction(FaGlyph.TrashCanArrowUp, "Restaurar", "Tirar da Lixeira") {
            run(ThreadAction.Restore)
        }
        return
    }

    // Back to the *other* folder: in Spam that is the Inbox, anywhere else it is
    // Spam.
    if (choice.inJunk) {
        LabeledAction(FaGlyph.Inbox, "Não é spam", "Devolver à Entrada") {
            run(ThreadAction.NotSpam)
        }
    } else {
        LabeledAction(FaGlyph.Ban, "Mover para o Spam", "Só move, sem denunciar a ninguém") {
            run(ThreadAction.Spam)
        }
    }
    // The report asks for confirmation first.
    LabeledAction(
        FaGlyph.Shield,
        "Denunciar spam",
        "Mover para o Spam e denunciar as mensagens de fora (pede confirmação)",
    ) { vm.blocking.askReport(ids) }
    // false moves to the Trash; Shift+Delete is the forever delete.
    LabeledAction(FaGlyph.TrashCan, "Excluir", "Mover para a Lixeira (Delete); Shift+Delete exclui de vez") {
        vm.actions.delete(ids, false)
    }
}

/**
 * A selection action: an icon button with a tooltip giving its label and what it
 * does. The label is also the button's content description.
 */
@Composable
private fun LabeledAction(
    icon: FaGlyph,
    label: String,
    tip: String,
    enabled: Boolean = true,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The tooltip gives the name and what the action does.
    Tip("$label · $tip") {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(enabled = enabled, onClick = onClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            // Disabled is checked before danger, so a disabled danger action is greyed, not red.
            val tint = when {
                !enabled -> colors.onSurfaceVariant.copy(alpha = DISABLED_ALPHA)
                danger -> colors.error
                else -> colors.primary
            }
            FaIcon(icon, null, tint = tint)
        }
    }
}

/**
 * A selection action that opens a menu — labels and move. Same presentation as
 * [LabeledAction]; [items] gets a callback that closes the menu.
 */
@Composable
private fun MenuButton(
    icon: FaGlyph,
    label: String,
    tip: String,
    items: @Composable (dismiss: () -> Unit) -> Unit,
) {
    // Each menu button keeps its own open state; the closer handed to items sets it back to false.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        LabeledAction(icon, label, tip) { open = true }
        AppMenu(expanded = open, onDismiss = { open = false }) { items { open = false } }
    }
}

/**
 * The project category of the selected threads, picked from a menu whose first
 * item clears it. Disabled when there are no options.
 */
@Composable
private fun CategoryButton(vm: MainViewModel, ids: List<Long>) {
    // With no options the button is disabled, so the "Sem categoria" item cannot be reached
    // either.
    val options = rememberCategoryOptions(vm, ids)
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        LabeledAction(
            FaGlyph.Tag,
            "Categoria",
            "Categoria do projeto (o assunto do atendimento)",
            enabled = options.isNotEmpty(),
        ) { open = true }
        AppMenu(expanded = open, onDismiss = { open = false }) {
            // Passing null as the category clears it from the selected threads.
            CompactMenuItem(text = { Text("Sem categoria") }, onClick = {
                open = false
                vm.actions.run(ids, ThreadAction.Category, null)
            })
            options.forEach { c ->
                CompactMenuItem(text = { Text(c.label) }, onClick = {
                    open = false
                    vm.actions.run(ids, ThreadAction.Category, c.id)
                })
            }
        }
    }
}
