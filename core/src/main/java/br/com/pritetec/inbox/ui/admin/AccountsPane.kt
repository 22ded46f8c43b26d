/*
 * Renders the admin accounts screen as a master-detail split: a sortable account list and a detail
 * area whose content depends on one selected value. That value is either an account id or one of
 * three negative sentinels. AccountsPane owns the selection and a one-line notice. The list sets
 * the selection and clears the notice, while the detail forms set both after a save, removal or
 * replacement. Both sides read the same view-model state flow, and replacing an account is a
 * two-step hand-off: the edit form stores the old settings, then switches to the replace sentinel,
 * which reopens the new-account form with them.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.api.lookFor
import br.com.pritetec.inbox.data.AdminSuggestions
import br.com.pritetec.inbox.data.ListOrder
import br.com.pritetec.inbox.ui.components.Avatar
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.EmptyState
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ListHeading
import br.com.pritetec.inbox.ui.components.MasterDetail
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.ScrollArea
import br.com.pritetec.inbox.ui.components.SelectableItem
import br.com.pritetec.inbox.ui.components.AVATAR_SMALL

/** Painel de contas de e-mail: lista à esquerda, detalhe da conta à direita. */
@Composable
fun AccountsPane(vm: AdminViewModel, initialAccount: Long?, onImport: () -> Unit) {
    // Id da conta selecionada ou uma das sentinelas abaixo (nova, removidas, substituir).
    val selected = remember { mutableStateOf(initialAccount) }
    // Feedback text shown above the detail. Detail forms set it, and any list selection clears it,
    // so a message from an earlier action does not stay on screen.
    val notice = remember { mutableStateOf<String?>(null) }
    MasterDetail(
        selected.value,
        list = { AccountList(vm, selected.value, onImport) { selected.value = it; notice.value = null } },
        detail = {
            notice.value?.let { InfoText(it, Modifier.padding(bottom = 8.dp)) }
            AccountDetail(vm, selected.value, { selected.value = it }) { notice.value = it }
        },
    )
}

/**
 * Builds the list side: a heading with the account count, the action buttons, and one selectable
 * row per account in the order chosen by the shared sort setting.
 */
@Composable
private fun ColumnScope.AccountList(
    vm: AdminViewModel,
    selected: Long?,
    onImport: () -> Unit,
    onSelect: (Long) -> Unit,
) {
    val state by vm.state.collectAsState()
    val panel by vm.app.accounts.collectAsState()
    val sort = rememberListSort(vm)
    // Posição de cada conta na lista do painel, usada como critério de ordenação.
    val rows = remember(state.accounts, panel, sort) {
        // Maps each account id to its index in the app's panel list. For example, a panel holding
        // ids [7, 3] gives {7: 0, 3: 1}. An account missing from the panel gets a null position.
        val position = panel.withIndex().associate { (i, a) -> a.id to i }
        ListOrder.sorted(
            state.accounts, sort,
            { it.account.id },
            { it.account.displayName ?: it.account.email },
            { position[it.account.id] },
        )
    }
    ListHeading("Contas", state.accounts.size) { SortMenuButton(vm) }
    Row(
        Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selects the NEW_ACCOUNT sentinel instead of a real id, which makes the detail side open
        // the empty creation form.
        FilledTonalButton(onClick = { onSelect(NEW_ACCOUNT) }) { Text("Nova conta") }
        // Importação só aparece quando há um importador disponível.
        if (vm.importer != null) OutlinedButton(onClick = onImport) { Text("Importar") }
        // Contas removidas: só para o superadmin.
        if (vm.isSuperadmin) OutlinedButton(onClick = { onSelect(REMOVED_ACCOUNTS) }) { Text("Contas removidas") }
    }
    ScrollArea(Modifier.weight(1f)) {
        // The empty message waits until loading has finished, so a list that is still loading is
        // not shown as having no accounts.
        if (state.accounts.isEmpty() && !state.loading) InfoText("Nenhuma conta ainda.")
        rows.forEach { row ->
            val a = row.account
            SelectableItem(selected = selected == a.id, onClick = { onSelect(a.id) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Avatar(state.projects.lookFor(a), scale = AVATAR_SMALL)
                    Column { AccountItemText(vm, row, state.projects) }
                }
            }
        }
    }
}

/**
 * Shows three lines for one row: the email, truncated to one line, then the summary, then any
 * blocked-login or last-error warnings.
 */
@Composable
private fun AccountItemText(vm: AdminViewModel, row: AccountRow, projects: List<AdminProject>) {
    val a = row.account
    Text(a.email, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    InfoText(accountSummary(vm, row, projects))
    // Sinaliza na lista quando o login da caixa foi bloqueado.
    val syncState = row.settings?.syncState ?: a.syncState
    if (syncState == "auth_blocked") {
        ErrorText("Login bloqueado: corrija a senha", Modifier.padding(top = 2.dp))
    }
    (row.settings?.lastError ?: a.lastError)?.let { ErrorText(it, Modifier.padding(top = 2.dp)) }
}

/**
 * Joins the project name, optional send route, optional paused flag and last-sync text with middle
 * dots, e.g. "Sales · envio: smtp · pausada · sincronizada <date>". The paused flag appears only
 * when settings are loaded and syncEnabled is false.
 */
private fun accountSummary(vm: AdminViewModel, row: AccountRow, projects: List<AdminProject>): String {
    val a = row.account
    val s = row.settings
    val project = vm.projectName(a.projectId)
    // Rota de envio do projeto, quando houver.
    val route = AdminSuggestions.sendRoute(a.projectId, projects)?.let { " \u00b7 envio: $it" }.orEmpty()
    val paused = if (s != null && !s.syncEnabled) " \u00b7 pausada" else ""
    val lastSync = a.lastSyncAt?.let { "sincronizada ${vm.formatDate(it)}" } ?: "ainda não sincronizou"
    return "$project$route$paused \u00b7 $lastSync"
}

/**
 * Picks what the detail side shows from the selected value, testing null and each sentinel before
 * treating the value as an account id.
 */
@Composable
private fun ColumnScope.AccountDetail(
    vm: AdminViewModel,
    selected: Long?,
    onSelect: (Long?) -> Unit,
    onNotice: (String) -> Unit,
) {
    val state by vm.state.collectAsState()
    // Conta que está sendo substituída (selected == REPLACE_ACCOUNT), passada ao
    // formulário de nova conta.
    val replacing = remember { mutableStateOf<AccountSettings?>(null) }
    when {
        // Null means nothing is selected yet, so an empty-state hint is shown.
        selected == null -> EmptyState(
            FaGlyph.Envelope, title = "Caixas de e-mail",
            hint = "Escolha uma conta à esquerda, cadastre uma nova ou importe do Thunderbird.",
        )
        selected == NEW_ACCOUNT -> NewAccountForm(
            vm,
            onSaved = { settings ->
                onSelect(settings.id)
                onNotice("Conta ${settings.email} cadastrada. A sincronização começa em até 1 minuto.")
            },
            onCancel = { onSelect(null) },
        )
        selected == REMOVED_ACCOUNTS -> RemovedAccountsView(vm)
        // Renders nothing when no old settings were stored. Cancelling returns the selection to
        // the account being replaced.
        selected == REPLACE_ACCOUNT -> replacing.value?.let { old ->
            NewAccountForm(
                vm,
                onSaved = { s ->
                    onSelect(s.id)
                    onNotice(replacedNotice(s, old))
                },
                onCancel = { onSelect(old.id) },
                replacing = old,
            )
        }
        else -> {
            // Any value other than null or a sentinel is looked up in the current state. If the
            // account is no longer there, a not-found message is shown.
            val row = state.accounts.find { it.account.id == selected }
            if (row == null) InfoText("Conta não encontrada.")
            else if (row.settings == null) {
                // Settings failed to load for this account, so a header and an error banner stand
                // in for the edit form.
                PageHeader(row.account.email, vm.projectName(row.account.projectId), FaGlyph.Envelope)
                ResultBanner(row.settingsError ?: "Configurações indisponíveis.", success = false)
            } else {
                // On removal, the selection is cleared before the notice is set. The notice is
                // shown in the placeholder state that follows.
                EditAccountForm(
                    vm,
                    row.settings,
                    onRemoved = { msg -> onSelect(null); onNotice(msg) },
                    onReplace = {
                        replacing.value = row.settings
                        onSelect(REPLACE_ACCOUNT)
                    },
                )
            }
        }
    }
}

/** Mensagem de sucesso da troca: cadastro concluído + resultado da baixa automática, se houver. */
private fun replacedNotice(s: AccountSettings, old: AccountSettings): String {
    // The replacement result carried on the saved settings decides the extra text. With no result,
    // only the base message is returned. With an error, the error is appended. Otherwise the old
    // email is reported as removed, and each warning is appended with a leading space.
    val r = s.replaced
    val base = "Conta ${s.email} cadastrada no lugar de ${old.email}. " +
        "A sincronização começa em até 1 minuto."
    return when {
        r == null -> base
        r.error != null -> "$base ${r.error}"
        else -> base + " ${old.email} foi removida." +
            r.warnings.joinToString("") { " $it" }
    }
}

/**
 * Aviso quando o projeto escolhido não tem WeS Mailer configurado. Nada aparece se o
 * projeto não estiver na lista de projetos.
 */
@Composable
fun NoMailerWarning(vm: AdminViewModel, projectId: Long?) {
    // Returns early when projectId is null or matches no admin project, so no warning is drawn.
    val project = projectId?.let { id -> vm.adminProjects.firstOrNull { it.id == id } } ?: return
    if (project.wesmailerConfigured) return
    Text(
        NO_MAILER_WARNING, color = MaterialTheme.colorScheme.tertiary,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Valores especiais de `selected` no lugar de um id de conta. */
private const val NEW_ACCOUNT = -1L
/**
 * The sentinels are negative and distinct, so the when-branches in AccountDetail can tell them
 * apart.
 */
private const val REMOVED_ACCOUNTS = -2L
private const val REPLACE_ACCOUNT = -3L

/**
 * A public constant, shown by NoMailerWarning whenever the chosen project has no WeS Mailer
 * configured.
 */
const val NO_MAILER_WARNING = "Este projeto não tem WeS Mailer: as respostas sairão pelo " +
    "SMTP desta caixa. Configure em Projetos."
