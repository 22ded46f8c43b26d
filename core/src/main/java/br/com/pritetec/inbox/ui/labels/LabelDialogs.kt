/*
 * Shows the label dialogs: a create/edit form and a manager that lists, edits and deletes labels,
 * picking which one to show from the dialog state in vm.labelUi. The manager opens the editor by
 * calling vm.labelUi.open with an Edit value, and both close through vm.labelUi.close. When
 * creating, the editor offers the places a label may belong to (owners), previews the chip and
 * saves through editLabelSave. applyNew then puts a newly saved label on the conversations or
 * message that opened the editor. Deletion runs in the app's coroutine scope, so it still finishes
 * after the confirmation dialog has gone.
 */
package br.com.pritetec.inbox.ui.labels

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.LabelChange
import br.com.pritetec.inbox.api.MailLabel
import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.data.can
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.rememberFormRunner
import br.com.pritetec.inbox.ui.main.MainViewModel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Diálogos de etiquetas: criar/editar (nome, cor e onde vale) e o
 * gerenciador (lista, edita, exclui).
 */
@Composable
fun LabelDialogs(vm: MainViewModel) {
    // Recomposes on every change to the dialog state. A null value draws nothing, so the dialogs
    // stay hidden until something opens one.
    when (val d = vm.labelUi.dialog.collectAsState().value) {
        is LabelDialog.Edit -> EditLabel(vm, d)
        LabelDialog.Manage -> ManageLabels(vm)
        null -> Unit
    }
}

/** As posições em que uma etiqueta nova pode valer, conforme as permissões
 *  sobre o projeto e a conta abertos. A pessoal está sempre disponível. */
private fun owners(vm: MainViewModel, accountId: Long?, projectId: Long?): List<LabelOwner> {
    // The order of the list matters, because EditLabel preselects its first entry. The project
    // option comes first when allowed, then the personal one, then the account one. The personal
    // entry is added unconditionally, so the list is never empty and first() cannot throw.
    val a = vm.app
    val project = projectId?.let { id -> a.inbox.projects.value.firstOrNull { it.id == id } }
    return buildList {
        // The project option needs a known project id, a match in the loaded projects and the
        // "organize" permission. The account option needs "manage" on the account's project.
        if (project != null && project.can("organize"))
            add(LabelOwner("project", "Do projeto ${project.name} (todos do projeto veem)", projectId = project.id))
        add(LabelOwner("user", "Minha (só eu vejo, em todas as contas)"))
        val account = accountId?.let { id -> a.accounts.value.firstOrNull { it.id == id } }
        if (account != null && a.can(account.projectId, "manage"))
            add(LabelOwner("account", "Da conta ${account.email}", accountId = account.id))
    }
}

@Composable
private fun EditLabel(vm: MainViewModel, d: LabelDialog.Edit) {
    val editing = d.label
    // All form state is remembered with d as the key. Opening a different Edit value resets the
    // name, colour and owner instead of carrying over the previous form.
    val owners = remember(d) { owners(vm, d.accountId, d.projectId) }
    val ownerState = remember(d) { mutableStateOf(owners.first()) }
    var owner by ownerState
    val nameState = remember(d) { mutableStateOf(editing?.name ?: "") }
    var name by nameState
    val colorState = remember(d) {
        // A new label gets a colour that rotates through the palette by the current label count.
        // For example, with 10 labels and an 8-colour palette, 10 % 8 picks index 2. Existing
        // labels keep their own colour.
        mutableStateOf(editing?.color ?: LabelColors.palette[vm.app.labels.labels.value.size % LabelColors.palette.size])
    }
    var color by colorState
    val runner = rememberFormRunner()
    ConfirmDialog(
        title = if (editing == null) "Nova etiqueta" else "Editar a etiqueta",
        confirmLabel = if (runner.busy) "Salvando…" else "Salvar",
        onConfirm = {
            runner.run {
                // Closes the dialog only if the save returned without throwing. Otherwise the dialog
                // stays open and runner.error shows the failure.
                editLabelSave(editing, vm, d, nameState, colorState, ownerState)
            }
        },
        onDismiss = vm.labelUi::close,
        icon = FaGlyph.Tag,
        confirmEnabled = !runner.busy && name.isNotBlank(),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The state holders themselves are handed to editLabelSave rather than their values,
            // so the save reads whatever the fields hold when it runs.
            Field("Nome", name, { name = it })
            InfoText("Cor:")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (c in LabelColors.palette)
                    // Colours are compared ignoring case, so a stored hex in a different case
                    // still marks its swatch as chosen.
                    Swatch(c, chosen = c.equals(color, ignoreCase = true)) { color = c }
            }
            // O dono só se escolhe na criação.
            if (editing == null) {
                InfoText("Onde ela vale:")
                for (c in owners) {
                    // Only a check to true changes the owner. Unchecking the current row is
                    // ignored, so the rows behave like radio buttons and one owner is always
                    // selected.
                    CheckRow(c.label, checked = c == owner, onChange = { if (it) owner = c })
                }
            }
            // Prévia de como a etiqueta fica.
            if (name.isNotBlank())
                // The preview uses a throwaway id of 0 and the trimmed name.
                LabelChip(MailLabel(id = 0, scope = owner.scope, name = name.trim(), color = color))
            runner.error?.let { ResultBanner(it, false) }
        }
    }
}

/** Aplica a etiqueta recém-criada às conversas ou à mensagem que abriram o diálogo. */
internal fun applyNew(vm: MainViewModel, d: LabelDialog.Edit, saved: MailLabel) {
    // Both branches may run: threads get a LabelAdd action with the new id, and a single message
    // gets a change that adds just this label.
    if (d.threadIds.isNotEmpty()) vm.actions.run(d.threadIds, ThreadAction.LabelAdd, saved.id)
    d.messageId?.let { vm.labelUi.setOnMessage(it, LabelChange(listOf(saved.id))) }
}

/** Uma bolinha de cor, com aro mais grosso quando escolhida. */
@Composable
private fun Swatch(hex: String, chosen: Boolean, onClick: () -> Unit) {
    // The chosen state shows as a thicker border in the onSurface colour. The content description
    // carries the hex value for accessibility services.
    Surface(
        modifier = Modifier
            .size(26.dp)
            .border(
                width = if (chosen) 3.dp else 1.dp,
                color = if (chosen) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outlineVariant,
                shape = CircleShape,
            )
            .semantics { contentDescription = "Cor $hex" }
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = LabelColors.parse(hex),
    ) {}
}

@Composable
private fun ManageLabels(vm: MainViewModel) {
    val a = vm.app
    // Only the label list is collected. The accounts and projects are read once per composition
    // and only feed the scope headings.
    val labels by a.labels.labels.collectAsState()
    // A etiqueta cuja exclusão aguarda confirmação.
    var deleting by remember { mutableStateOf<MailLabel?>(null) }
    val accounts = a.accounts.value
    val projects = a.inbox.projects.value
    // The lambda is rebuilt only when the account or project lists change, and it maps a label to
    // its heading text. An account or project that can't be found reaches scopeLabel as null.
    val scopeText = remember(accounts, projects) {
        { l: MailLabel ->
            scopeLabel(
                l,
                accountEmail = { id -> accounts.firstOrNull { it.id == id }?.email },
                projectName = { id -> projects.firstOrNull { it.id == id }?.name },
            )
        }
    }
    ConfirmDialog(
        title = "Etiquetas",
        confirmLabel = "Nova etiqueta",
        onConfirm = { vm.labelUi.open(LabelDialog.Edit()) },
        onDismiss = vm.labelUi::close,
        icon = FaGlyph.Tags,
    ) {
        Column(
            modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (labels.isEmpty()) {
                InfoText("Nenhuma etiqueta ainda. Etiquetas marcam mensagens com uma cor, sem tirá-las da pasta.")
            }
            // Agrupa pelo escopo da etiqueta.
            for ((scope, items) in labels.groupBy(scopeText)) {
                InfoText(scope)
                for (l in items) ManageRow(vm, l, onDelete = { deleting = l })
            }
            InfoText("As nove primeiras ganham as teclas 1 a 9 na lista (ligam e desligam a etiqueta nas selecionadas).")
        }
    }
    // A second dialog drawn over the manager. It exists only while deleting holds a label.
    deleting?.let { l ->
        ConfirmDialog(
            title = "Excluir a etiqueta “${l.name}”?",
            confirmLabel = "Excluir",
            onConfirm = {
                deleting = null
                a.scope.launchDelete(vm, l)
            },
            onDismiss = { deleting = null },
            text = "Ela sai de todas as mensagens. As mensagens continuam onde estão.",
            destructive = true,
        )
    }
}

@Composable
private fun ManageRow(vm: MainViewModel, l: MailLabel, onDelete: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f)) { LabelChip(l) }
        // Read-only labels show a marker instead of the edit and delete actions.
        if (l.canEdit) {
            IconAction(FaGlyph.Pen, "Editar “${l.name}”") { vm.labelUi.open(LabelDialog.Edit(l)) }
            IconAction(FaGlyph.TrashCan, "Excluir “${l.name}”", onClick = onDelete)
        } else {
            Text(
                "só leitura",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Reports both success and failure through vm.app.notify. Nothing is rethrown except the
 * cancellation of this coroutine itself.
 */
private fun CoroutineScope.launchDelete(vm: MainViewModel, l: MailLabel): Job = launch {
    try {
        vm.app.labels.delete(l.id)
        vm.app.notify("Etiqueta “${l.name}” excluída.")
    } catch (e: CancellationException) {
        // Só trata como falha se a própria corrotina não foi cancelada.
        currentCoroutineContext().ensureActive()
        vm.app.notify("Não deu para excluir a etiqueta: ${ErrorMessages.forReading(e)}")
    } catch (e: Exception) {
        vm.app.notify("Não deu para excluir a etiqueta: ${ErrorMessages.forReading(e)}")
    }
}
