/*
 * Builds Compose dropdown entries for labeling either a selection of threads or a single message,
 * reading the label list from a state flow collected on the view model. Each entry shows a square
 * icon tinted with the label's color, marking whether the label is fully, partly or not applied.
 * In the thread menu, entries also show a numeric shortcut. Every click calls close before handing
 * the toggle or dialog request to vm.labelUi, and both menus end with the shared new and manage
 * entries.
 */
package br.com.pritetec.inbox.ui.labels

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import br.com.pritetec.inbox.api.MailLabel
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.main.MainViewModel

// Os atalhos usam a ordem global das etiquetas (1..9); etiquetas fora da
// faixa aparecem sem tecla.
private const val MAX_KEYS = 9

/** Itens do menu de etiquetas aplicado às threads. */
@Composable
fun ThreadLabelItems(vm: MainViewModel, ids: List<Long>, close: () -> Unit) {
    val all by vm.app.labels.labels.collectAsState()
    val threads = vm.labelUi.threads(ids)
    val usable = vm.labelUi.usable(threads)
    for (label in usable) {
        // The shortcut comes from the label's position in the full list, not in the filtered
        // usable list. Its digit therefore does not change when other labels are filtered out.
        LabelItem(label, vm.labelUi.state(label, threads), shortcutOf(all, label)) {
            close(); vm.labelUi.toggleOnThreads(ids, label)
        }
    }
    if (usable.isNotEmpty()) HorizontalDivider()
    // The first selected thread supplies the account and project for a newly created label. With
    // an empty selection, both are null.
    val seed = threads.firstOrNull()
    NewAndManage(
        vm,
        close,
        create = { LabelDialog.Edit(accountId = seed?.accountId, projectId = seed?.projectId, threadIds = threads.map { it.id }) },
    )
}

/** Itens do menu de etiquetas aplicado a uma mensagem. */
@Composable
fun MessageLabelItems(vm: MainViewModel, thread: ThreadSummary, message: Message, close: () -> Unit) {
    val all by vm.app.labels.labels.collectAsState()
    // Only labels whose appliesTo accepts the thread's account and project are offered.
    val usable = all.filter { it.appliesTo(thread.accountId, thread.projectId) }
    for (label in usable) {
        // A single message cannot be partly labeled, so only All or None is possible here.
        val state = if (label.id in message.labelIds) LabelState.All else LabelState.None
        LabelItem(label, state, null) { close(); vm.labelUi.toggleOnMessage(message, label) }
    }
    if (usable.isNotEmpty()) HorizontalDivider()
    NewAndManage(
        vm,
        close,
        create = { LabelDialog.Edit(accountId = thread.accountId, projectId = thread.projectId, messageId = message.id) },
    )
}

/**
 * create is a lambda, so the Edit dialog value is built only when the item is clicked.
 */
@Composable
private fun NewAndManage(vm: MainViewModel, close: () -> Unit, create: () -> LabelDialog.Edit) {
    CompactMenuItem(
        text = { Text("Nova etiqueta…") },
        onClick = { close(); vm.labelUi.open(create()) },
        icon = { FaIcon(FaGlyph.Plus, null) },
    )
    CompactMenuItem(
        text = { Text("Gerenciar etiquetas…") },
        onClick = { close(); vm.labelUi.open(LabelDialog.Manage) },
        icon = { FaIcon(FaGlyph.Gear, null) },
    )
}

/** Item com quadrado colorido (estado Tudo / Alguns / Nenhum + atalho numérico). */
@Composable
private fun LabelItem(label: MailLabel, state: LabelState, key: Int?, onClick: () -> Unit) {
    val color = LabelColors.parse(label.color)
    val icon = when (state) {
        LabelState.All -> FaGlyph.SquareCheck
        LabelState.Some -> FaGlyph.SquareMinus
        LabelState.None -> FaGlyph.Square
    }
    // When key is null, trailing is null and no shortcut text appears.
    CompactMenuItem(
        text = { Text(label.name) },
        onClick = onClick,
        icon = { FaIcon(icon, null, tint = color) },
        trailing = key?.let { { Text("$it") } },
    )
}

private fun shortcutOf(all: List<MailLabel>, label: MailLabel): Int? {
    val position = all.indexOfFirst { it.id == label.id }
    // For example, index 0 gives key 1 and index 8 gives key 9. Index 9, or -1 for a label not
    // found, gives null.
    return if (position in 0 until MAX_KEYS) position + 1 else null
}
