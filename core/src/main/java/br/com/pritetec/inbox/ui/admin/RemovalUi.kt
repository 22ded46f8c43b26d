/*
 * Compose admin screens remove an account or a project and list removed ones so they can be
 * reactivated. Each removal section opens a dialog whose confirm button works only after the
 * account e-mail or project slug is typed. The trimmed text then goes to removeAccountAndReload or
 * removeProjectAndReload inside a form runner, whose busy flag disables the buttons and whose
 * error shows as a banner. Both removed-item views share RemovedList, which loads items each time
 * its reload counter changes. Its restore callback runs the reactivation and then bumps that
 * counter, so the list is fetched again. The buttons carry test tags built by restoreTag or held
 * in the constants at the end.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.api.RemovedAccount
import br.com.pritetec.inbox.api.RemovedProject
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.EmptyState
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/**
 * Seção "Remover conta": a remoção só segue depois de digitar o e-mail da conta.
 *
 * O estado do diálogo é lembrado pelo id de [s], para não seguir aberto ao trocar de conta.
 *
 * [onReplace] só aparece para conta de projeto.
 */
@Composable
fun RemoveAccountSection(
    vm: AdminViewModel,
    s: AccountSettings,
    onRemoved: (String) -> Unit,
    onReplace: (() -> Unit)? = null,
) {
    val runner = rememberFormRunner()
    var asking by remember(s.id) { mutableStateOf(false) }
    SectionCard(
        "Remover conta",
        caption = "Some do app de todos agora; os dados saem do Inbox de vez em 30 dias",
        icon = FaGlyph.TrashCan,
    ) {
        InfoText(
            "A caixa no servidor de e-mail não é tocada. Até a exclusão definitiva, " +
                "só o superadmin vê a conta (em Contas → Removidas) e pode reativá-la.",
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DangerButton("Remover conta…", runner.busy) { asking = true }
            // The Substituir button needs both a project account (non-null projectId) and a
            // callback, so a personal account never shows it even when onReplace is given.
            if (s.projectId != null && onReplace != null) {
                OutlinedButton(
                    onClick = onReplace,
                    enabled = !runner.busy,
                    modifier = Modifier.testTag(REPLACE_BUTTON_TAG),
                ) { Text("Substituir…", maxLines = 1, softWrap = false) }
            }
        }
        runner.error?.let { ResultBanner(it, false) }
    }
    // The dialog sits outside the card and is composed only while asking is true. onConfirm sets
    // asking to false before starting the run, so the dialog closes and the card's busy button
    // takes over. The removal receives the text as typed and trimmed, not s.email.
    if (asking) TypedConfirmDialog(
        ask = TypedAsk(
            title = "Remover ${s.email}?",
            text = "A conta some do app de todos e para de sincronizar. O que estava na Saída por ela não sai.",
            expected = s.email,
            what = "o e-mail da conta",
        ),
        onConfirm = { typed ->
            asking = false
            runner.run { removeAccountAndReload(vm, s, typed, onRemoved) }
        },
        onDismiss = { asking = false },
    )
}

/** Seção "Remover projeto" (só superadmin). */
@Composable
fun RemoveProjectSection(vm: AdminViewModel, p: AdminProject, onRemoved: (String) -> Unit) {
    // This returns before any state is remembered, so a non-superadmin gets an empty section and
    // no dialog.
    if (!vm.isSuperadmin) return
    val runner = rememberFormRunner()
    var asking by remember(p.id) { mutableStateOf(false) }
    // The account list is read from the view model's current state when this composes. With two
    // project accounts a@x and b@x, the dialog says "Vão junto: a@x, b@x."; with none, it shows
    // the no-boxes text instead.
    val box = vm.state.value.accounts
        .filter { it.account.projectId == p.id }.map { it.account.email }

    SectionCard(
        "Remover projeto",
        caption = "Some do app de todos agora, com as caixas dele; tudo sai do Inbox de vez em 30 dias",
        icon = FaGlyph.TrashCan,
    ) {
        InfoText(
            "O conector deixa de ser chamado e as caixas no servidor de e-mail não " +
                "são tocadas. Até a exclusão definitiva, você o vê em Projetos → Removidos " +
                "e pode reativá-lo (as caixas voltam junto).",
        )
        DangerButton("Remover projeto…", runner.busy) { asking = true }
        runner.error?.let { ResultBanner(it, false) }
    }
    if (asking) TypedConfirmDialog(
        ask = TypedAsk(
            title = "Remover o projeto ${p.name}?",
            text = if (box.isEmpty()) "O projeto não tem caixas." else "Vão junto: ${box.joinToString(", ")}.",
            expected = p.slug,
            what = "o slug do projeto",
        ),
        onConfirm = { typed ->
            asking = false
            runner.run { removeProjectAndReload(vm, p, typed, onRemoved) }
        },
        onDismiss = { asking = false },
    )
}

@Composable
private fun TypedConfirmDialog(
    ask: TypedAsk,
    onConfirm: (typed: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // typed has no key, but the dialog leaves composition whenever asking is false, so each
    // opening starts from an empty field.
    var typed by remember { mutableStateOf("") }
    // O texto digitado confere sem diferenciar maiúsculas e sem espaços nas pontas.
    val ok = typed.trim().equals(ask.expected, ignoreCase = true)
    ConfirmDialog(
        title = ask.title,
        text = ask.text,
        confirmLabel = "Remover",
        destructive = true,
        cancelChosen = true,
        onDismiss = onDismiss,
        confirmEnabled = ok,
        onConfirm = { onConfirm(typed.trim()) },
    ) {
        // The label shows the expected value itself, so the user can read exactly what to type.
        Field(
            label = "Para confirmar, digite ${ask.what}: ${ask.expected}",
            value = typed,
            onChange = { typed = it },
        )
    }
}

// -- restauração: listas de "Removidas" -------------------------------------------

@Composable
private fun <T> RemovedList(
    load: suspend () -> List<T>,
    content: @Composable (items: List<T>, restore: (suspend () -> Unit) -> Unit, busy: Boolean) -> Unit,
) {
    val runner = rememberFormRunner()
    // reload is the LaunchedEffect key below; each increment cancels any running load and starts a
    // new one.
    var reload by remember { mutableIntStateOf(0) }
    // null means no load has finished yet, as opposed to an empty list, which shows the empty
    // state.
    var items by remember { mutableStateOf<List<T>?>(null) }
    // Recarrega a lista a cada reativação concluída.
    LaunchedEffect(reload) { runner.run { loadRemoved(load) { items = it } } }
    runner.error?.let { ResultBanner(it, false) }

    val list = items
    // Before the first successful load, only "Carregando…" shows while busy; after a failure, only
    // the error banner shows. Later reloads don't clear items, so the old list stays visible while
    // the new one loads.
    if (list == null) {
        if (runner.busy) InfoText("Carregando…")
        return
    }
    // The restore callback runs block and then reload++ in the same run. If block throws, the
    // increment is skipped and the list isn't reloaded.
    content(list, { block -> runner.run { block(); reload++ } }, runner.busy)
}

@Composable
fun RemovedAccountsView(vm: AdminViewModel) {
    PageHeader(
        "Contas removidas",
        "Some do painel de todos; só o superadmin as vê até a exclusão definitiva",
        FaGlyph.TrashCan,
    )
    // The repository's removedAccounts function, bound to vm.repo, is the loader.
    RemovedList(vm.repo::removedAccounts) { items, restore, busy ->
        if (items.isEmpty()) EmptyState(
            FaGlyph.TrashCan,
            "Nenhuma conta removida",
            "As contas removidas ficam aqui até saírem de vez.",
        )
        // The Column is composed even when the list is empty; it then has no children below the
        // empty state.
        Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
            // On click, restore runs the reactivation and then reloads the list.
            for (a in items) RemovedAccountItem(vm, a, busy) { restore { restoreAccountAndReload(vm, a) } }
        }
    }
}

@Composable
private fun RemovedAccountItem(vm: AdminViewModel, a: RemovedAccount, busy: Boolean, onRestore: () -> Unit) {
    // The caption prefers the project name, then its slug; a personal account shows its owner's
    // name, or "?" when there is no owner.
    val where = a.project?.let { "Projeto ${it.name ?: it.slug}" }
        ?: "Pessoal de ${a.owner?.name ?: "?"}"
    SectionCard(a.email, caption = where, icon = FaGlyph.Envelope) {
        InfoText(removalLine(vm, a.removedBy?.name, a.removedAt, a.purgeAt))
        // A null project compares as not true, so personal accounts and accounts whose project is
        // still active get the Reativar button.
        if (a.project?.removed == true) {
            // Conta removida com o projeto só volta reativando o projeto.
            InfoText(
                "Removida junto com o projeto: para trazê-la de volta, " +
                    "reative o projeto em Projetos → Removidos.",
            )
        } else {
            // For an account with id 42, the tag is "restore-account-42".
            RestoreButton(restoreTag("account", a.id), busy, onRestore)
        }
    }
}

@Composable
fun RemovedProjectsView(vm: AdminViewModel) {
    PageHeader(
        "Projetos removidos",
        "Some do painel de todos; só o superadmin os vê até a exclusão definitiva",
        FaGlyph.TrashCan,
    )
    RemovedList(vm.repo::removedProjects) { items, restore, busy ->
        if (items.isEmpty()) EmptyState(
            FaGlyph.TrashCan,
            "Nenhum projeto removido",
            "Os projetos removidos ficam aqui até saírem de vez.",
        )
        Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
            // This uses the same wiring as accounts: restoring reactivates the project and then
            // reloads the list.
            for (p in items) RemovedProjectItem(vm, p, busy) { restore { restoreProjectAndReload(vm, p) } }
        }
    }
}

@Composable
private fun RemovedProjectItem(vm: AdminViewModel, p: RemovedProject, busy: Boolean, onRestore: () -> Unit) {
    SectionCard(
        p.name,
        caption = listOfNotNull(p.slug, p.domain).joinToString(" · "),
        icon = FaGlyph.Building,
    ) {
        // removalLine starts with the feminine "Removida"; replaceFirst swaps only that leading
        // word to the masculine form for a project.
        InfoText(removalLine(vm, p.removedBy?.name, p.removedAt, p.purgeAt)
            .replaceFirst("Removida", "Removido"))
        // Every account listed here is named as coming back when the project is reactivated.
        val boxes = if (p.accounts.isEmpty()) "Nenhuma caixa volta junto."
        else "Voltam junto: ${p.accounts.joinToString(", ") { it.email }}"
        InfoText(boxes)
        RestoreButton(restoreTag("project", p.id), busy, onRestore)
    }
}

/**
 * Without a remover name the line reads "Removida em D1 · sai de vez em D2", with both dates
 * formatted by the view model; with a name, " por " and the name follow "Removida".
 */
private fun removalLine(vm: AdminViewModel, by: String?, removedAt: String, purgeAt: String): String =
    "Removida${by?.let { " por $it" } ?: ""} em ${vm.formatDate(removedAt)} · " +
        "sai de vez em ${vm.formatDate(purgeAt)}"

@Composable
private fun DangerButton(label: String, busy: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = !busy,
        modifier = Modifier.testTag(REMOVE_BUTTON_TAG),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) {
        FaIcon(FaGlyph.TrashCan, null, Modifier.padding(end = 8.dp))
        Text(if (busy) "Removendo…" else label)
    }
}

@Composable
private fun RestoreButton(tag: String, busy: Boolean, onClick: () -> Unit) {
    // The full-width Row keeps the button at its natural size at the start of the card.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        OutlinedButton(
            onClick = onClick,
            enabled = !busy,
            modifier = Modifier.testTag(tag),
        ) {
            FaIcon(FaGlyph.Rotate, null, modifier = Modifier.padding(end = 8.dp))
            Text("Reativar", maxLines = 1, softWrap = false)
        }
    }
}

/** Tag do botão Reativar de cada item removido, por tipo e id. */
fun restoreTag(kind: String, id: Long): String = "restore-$kind-$id"

/** Tag do botão Remover. */
const val REMOVE_BUTTON_TAG: String = "remove-button"

/** Tag do botão Substituir numa conta de projeto. */
const val REPLACE_BUTTON_TAG: String = "replace-button"
