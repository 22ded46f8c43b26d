package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.AgendaContact
import br.com.pritetec.inbox.ui.components.AdaptiveHeader
import br.com.pritetec.inbox.ui.components.ConfigPage
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.rememberFormRunner
import br.com.pritetec.inbox.ui.contacts.AddContactDialog

/**
 * Each row's testTag is this prefix plus the contact id, so tests can find a row by id.
 */
const val CONTACT_ROW_TAG_PREFIX = "contact-row-"

/**
 * Painel "Contatos": lista os contatos das agendas visíveis ao usuário, com filtro por agenda e busca local,
 * um botão para adicionar contato e ações Editar/Excluir nas agendas que ele pode alterar.
 */
@Composable
fun ContactsPane(vm: AdminViewModel) {
    val run = rememberFormRunner()
    var list by remember { mutableStateOf<List<AgendaContact>?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var filter by remember { mutableStateOf("") }
    var agenda by remember { mutableStateOf<String?>(null) }   // rótulo da agenda escolhida; null = todas
    var editing by remember { mutableStateOf<AgendaContact?>(null) }
    var removing by remember { mutableStateOf<AgendaContact?>(null) }
    // "Adicionar contato": abre o `AddContactDialog` para digitar um endereço do zero.
    var creating by remember { mutableStateOf(false) }

    // Recarrega ao abrir o painel, quando o contador `reload` muda (criar/editar/excluir) e quando o app
    // sinaliza mudança em contatos ou agendas.
    val app = vm.app
    val live = liveReloadKey(app, "contacts", "contact_books")
    // Any change to `reload` or `live` cancels a running load and starts a new one. `list` is not
    // reset, so the previous list stays on screen until the new result is assigned.
    LaunchedEffect(reload, live) { run.run { list = vm.loadContacts() } }

    ConfigPage {
        PageHeader(
            title = "Contatos",
            lead = "Os contatos aparecem como sugestão ao digitar Para, Cc e Cco. Para guardar alguém, use o botão " +
                "abaixo, o ícone ao lado do remetente na leitura ou a etiqueta do destinatário no editor.",
            icon = FaGlyph.AddressCard,
        )
    SectionCard(
        title = "Lista de contatos",
        icon = FaGlyph.AddressCard,
        hint = list?.let { "${it.size} no total" },
    ) {
        // Caixa "Procurar" e botão "Adicionar contato", quebrando linha em telas estreitas.
        AdaptiveHeader(
            spacing = 12.dp,
            title = {},
            primary = {
                Field(
                    "Procurar",
                    filter,
                    { filter = it },
                    placeholder = "nome, e-mail ou observação",
                )
            },
            secondary = {
                Button(onClick = { creating = true }) { Text("Adicionar contato") }
            },
        )

        val all = list
        AgendaFilter(all.orEmpty(), agenda) { agenda = it }

        run.error?.let { ResultBanner(it, ok = false) }

        // While loading, `orEmpty()` makes this an empty list, and `ContactList` tells the two
        // cases apart through `all`.
        val shown = shownContacts(all.orEmpty(), agenda, filter)
        ContactList(
            vm = vm,
            all = all,
            shown = shown,
            onEdit = { editing = it },
            onRemove = { removing = it },
        )
    }
    }

    if (creating) {
        // The dialog starts from an empty address. A save reports `saved = true`, which triggers a
        // reload.
        AddContactDialog(vm.app, address = Address(null, ""), accountId = null) { saved ->
            creating = false
            if (saved) reload++
        }
    }

    editing?.let { c ->
        EditContactDialog(
            vm = vm,
            c = c,
            onClose = { saved ->
                editing = null
                if (saved) reload++
            },
        )
    }
    removing?.let { c ->
        val who = c.name ?: c.email
        ConfirmDialog(
            title = "Excluir $who dos contatos?",
            confirmLabel = "Excluir",
            onConfirm = {
                removing = null
                run.run {
                    vm.deleteContact(c)
                    // This runs only after `deleteContact` returns, so the reload sees the
                    // deletion. If the delete throws, the counter is not bumped.
                    reload++
                }
            },
            onDismiss = { removing = null },
            text = "Sai de \"${c.scopeLabel}\". As mensagens trocadas com ${c.email} continuam no Inbox.",
            destructive = true,
        )
    }
}

// Um chip por agenda, só quando há mais de uma; escolher uma mostra só os contatos dela.
@Composable
private fun AgendaFilter(list: List<AgendaContact>, agenda: String?, onChange: (String?) -> Unit) {
    val labels = list.map { it.scopeLabel }.distinct()
    // With zero or one distinct agenda there is nothing to choose between, so no chips are drawn.
    if (labels.size < 2) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = agenda == null, onClick = { onChange(null) }, label = { Text("Todos") })
        labels.forEach { l ->
            FilterChip(
                selected = agenda == l,
                onClick = { onChange(if (agenda == l) null else l) },
                label = { Text(l) },
            )
        }
    }
}

/** Os contatos que ficam na vista: do chip (null = todos) cujo nome, e-mail ou observação contém o texto digitado. */
private fun shownContacts(all: List<AgendaContact>, agenda: String?, filter: String): List<AgendaContact> {
    // Trimming means a filter of only spaces matches everything. A null name or note is skipped
    // instead of failing the match.
    val q = filter.trim()
    return all.filter { c ->
        (agenda == null || c.scopeLabel == agenda) &&
            (q.isEmpty() || listOfNotNull(c.name, c.email, c.note).any { it.contains(q, ignoreCase = true) })
    }
}

// Lista: ainda carregando → nada; sem nenhum contato ou sem resultado do filtro → aviso; senão uma linha por contato.
@Composable
private fun ContactList(
    vm: AdminViewModel,
    all: List<AgendaContact>?,
    shown: List<AgendaContact>,
    onEdit: (AgendaContact) -> Unit,
    onRemove: (AgendaContact) -> Unit,
) {
    when {
        // `all == null` means the first load has not finished. No message is shown then, even
        // though `shown` is empty.
        all == null -> Unit
        shown.isEmpty() -> InfoText(if (all.isEmpty()) "Nenhum contato salvo ainda." else "Nenhum contato encontrado.")
    }
    shown.forEachIndexed { i, c ->
        if (i > 0) HorizontalDivider()
        ContactRow(vm, c, onEdit = { onEdit(c) }, onRemove = { onRemove(c) })
    }
}

// Uma linha de contato: nome (se houver) + e-mail + "agenda · usado N× (último em …) · observação" à esquerda,
// e à direita os ícones Editar/Excluir quando o usuário pode alterar essa agenda.
@Composable
private fun ContactRow(vm: AdminViewModel, c: AgendaContact, onEdit: () -> Unit, onRemove: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("$CONTACT_ROW_TAG_PREFIX${c.id}"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Nome e e-mail são selecionáveis para copiar, cada um no seu `SelectionContainer`.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            SelectionContainer {
                // A null or blank name falls back to the email. The email line below then appears
                // only when a real name is present, so the email is never shown twice.
                Text(c.name?.takeIf { it.isNotBlank() } ?: c.email, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            }
            if (!c.name.isNullOrBlank()) {
                SelectionContainer {
                    Text(c.email, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // "usado N×" com a data do último uso quando houver; omitido quando o contato nunca foi usado.
            val usage = c.useCount.takeIf { it > 0 }?.let { n ->
                "usado $n×" + c.lastUsedAt?.let { ", último em ${vm.formatDate(it)}" }.orEmpty()
            }
            // Null parts are dropped before joining. For example, agenda "Pessoal", usage "usado
            // 3×" and no note give "Pessoal · usado 3×".
            val details = listOfNotNull(c.scopeLabel, usage, c.note).joinToString(" · ")
            Text(
                details,
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Contacts whose agenda the user cannot change get no actions at all.
        if (c.canEdit) {
            IconAction(FaGlyph.PenToSquare, "Editar ${c.email}", onClick = onEdit)
            IconAction(FaGlyph.TrashCan, "Excluir ${c.email} dos contatos", onClick = onRemove)
        }
    }
}

// Dialog de edição: agenda (fixa), nome, e-mail e observação.
@Composable
private fun EditContactDialog(vm: AdminViewModel, c: AgendaContact, onClose: (saved: Boolean) -> Unit) {
    val run = rememberFormRunner()
    var name by remember { mutableStateOf(c.name.orEmpty()) }
    var email by remember { mutableStateOf(c.email) }
    var note by remember { mutableStateOf(c.note.orEmpty()) }
    ConfirmDialog(
        title = "Editar contato",
        confirmLabel = if (run.busy) "Salvando…" else "Salvar",
        onConfirm = {
            run.run {
                vm.saveContact(c, email = email, name = name, note = note)
                // The dialog closes only after `saveContact` returns. If it throws, the dialog
                // stays open and this dialog's own runner shows the error below the fields.
                onClose(true)
            }
        },
        onDismiss = { onClose(false) },
        icon = FaGlyph.PenToSquare,
        confirmEnabled = !run.busy && email.isNotBlank(),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            InfoText(c.scopeLabel)
            Field("Nome", name, { name = it })
            Field("E-mail", email, { email = it })
            Field("Observação", note, { note = it }, singleLine = false)
            run.error?.let { ResultBanner(it, ok = false) }
        }
    }
}
