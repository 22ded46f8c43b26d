package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.ui.components.Chip
import br.com.pritetec.inbox.ui.main.MainViewModel

@Composable
private fun SubjectLineSelection(subject: String, layout: HeaderLayout, oneLine: Boolean, modifier: Modifier) {
    androidx.compose.foundation.text.selection.SelectionContainer(modifier) {
        Text(
            subject.ifBlank { "(sem assunto)" },
            style = if (layout == HeaderLayout.Tiny) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = if (oneLine) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun SenderLineContent(view: HeaderView, vm: MainViewModel, t: ThreadSummary, modifier: Modifier) {
    val latest = view.latest
    br.com.pritetec.inbox.ui.reader.Sender(
        latest, modifier,
        onAddSender = remember(vm, t) { { address: Address -> vm.mailExtras.addToAgenda(address, t.accountId) } },
        history = { ConversationsHistoryAction(vm, view.latest, t.accountId) },
        onUnsubscribe = remember(vm) { { m: br.com.pritetec.inbox.api.Message -> vm.mailExtras.askUnsubscribe(m) } },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LabelsLineContent(t: ThreadSummary, vm: MainViewModel, canEdit: Boolean, mine: Boolean, modifier: Modifier) {
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp), itemVerticalAlignment = Alignment.CenterVertically) {
        // The category chip appears only for threads that belong to a project.
        if (t.projectId != null) {
            CategoryChip(vm, t, canEdit)
        }
        MessageLabels(vm)
        Chip(ThreadLabels.status(t.status))
        t.contact?.ticketCode?.let { Chip("Ticket $it") }
        // The mine flag only changes the wording. The chip shows only when someone is assigned.
        if (t.assignedUserId != null) Chip(if (mine) "Atribuída a mim" else "Atribuída")
    }
}

// Stores the cut state of a recipient line, leaving the map untouched when nothing changed.
private fun updateCut(cut: MutableMap<String, Boolean>, label: String, value: Boolean) {
    if (cut[label] != value) cut[label] = value
}

private fun addressText(address: br.com.pritetec.inbox.api.Address): CharSequence = address.display()

// Changes are only forwarded while the line is not forced open.
private fun onCutChange(open: Boolean, onCut: (Boolean) -> Unit, checked: Boolean) { if (!open) onCut(checked) }

@Composable
private fun CategoryChipText(category: br.com.pritetec.inbox.api.Category?, t: ThreadSummary) {
    val name = if (category != null) "Categoria: ${category.name}" else "Sem categoria"
    // With no categorySource the suffix is empty, giving just "Categoria: X" or "Sem categoria".
    val src = t.categorySource?.let { " · ${ThreadLabels.source(it)}" }.orEmpty()
    Text("$name$src")
}
