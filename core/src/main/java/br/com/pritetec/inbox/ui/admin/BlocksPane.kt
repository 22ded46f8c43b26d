/*
 * Lets an admin list, search, add and remove sender and domain block rules on one Compose screen.
 * BlocksPane loads the rules with vm.listBlocks inside a form runner, and loads them again
 * whenever its local reload counter or the live reload key for "blocks" changes. It filters the
 * loaded list by a search text and asks for confirmation before calling deleteBlock. NewBlockCard
 * builds a BlockInput from the address/domain toggle, the typed value and the chosen scope, calls
 * previewBlock, and then calls createBlock from a confirmation dialog. After a creation or a
 * deletion succeeds, the reload counter is bumped so the list is fetched again.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.BlockInput
import br.com.pritetec.inbox.api.BlockPreview
import br.com.pritetec.inbox.api.BlockRule
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.ConfigPage
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.SelectField
import br.com.pritetec.inbox.ui.components.rememberFormRunner
import br.com.pritetec.inbox.ui.main.BlockScopeOption

/**
 * Gerência dos bloqueios de remetentes e domínios.
 */
@Composable
fun BlocksPane(vm: AdminViewModel) {
    // One runner serves both the list load and the deletion, so an error from either shows in the
    // active-blocks card.
    val runner = rememberFormRunner()
    // Null means no list has arrived yet, which is different from an empty list; the subtitle
    // count and the empty message both wait for a non-null value.
    val rules = remember { mutableStateOf<List<BlockRule>?>(null) }
    // Only incremented, never read for its value; each change restarts the loading effect below.
    var reload by remember { mutableIntStateOf(0) }
    // The rule waiting for removal confirmation; while it is non-null, the dialog at the end is
    // shown.
    val removing = remember { mutableStateOf<BlockRule?>(null) }
    var filter by remember { mutableStateOf("") }

    LaunchedEffect(reload, liveReloadKey(vm.app, "blocks")) {
        runner.run { rules.value = vm.listBlocks() }
    }

    ConfigPage {
        PageHeader(
            title = "Bloqueios",
            subtitle = "O que chega de um remetente ou domínio bloqueado é apagado de vez do " +
                "servidor de e-mail, sem passar pela Lixeira. O formulário dos projetos nunca é barrado.",
            icon = FaGlyph.Ban,
        )

        NewBlockCard(vm) { reload += 1 }

        SectionCard(
            title = "Bloqueios ativos",
            icon = FaGlyph.Ban,
            subtitle = rules.value?.let { "${it.size} no total" },
        ) {
            Field("Procurar", filter, { filter = it }, placeholder = "endereço, domínio, projeto ou conta")
            runner.error?.let { ResultBanner(it, success = false) }
            val shown = (rules.value ?: emptyList()).filter { r ->
                if (filter.isBlank()) true
                else listOfNotNull(r.value, r.projectName, r.accountEmail)
                    .any { it.contains(filter.trim(), ignoreCase = true) }
            }
            // Checking for a non-null list keeps "Nenhum bloqueio." hidden until a load has
            // finished.
            if (rules.value != null && shown.isEmpty()) InfoText("Nenhum bloqueio.")
            shown.forEachIndexed { i, r ->
                if (i > 0) HorizontalDivider()
                BlockRow(vm, r) { removing.value = r }
            }
        }

        SpamReportsCard(vm)

        UnsubscribesCard(vm)
    }

    removing.value?.let { r ->
        ConfirmDialog(
            title = "Tirar ${r.value} do bloqueio?",
            text = "As próximas mensagens voltam a entrar. As que já foram apagadas não voltam.",
            confirmLabel = "Tirar do bloqueio",
            onDismiss = { removing.value = null },
            onConfirm = {
                removing.value = null
                runner.run {
                    vm.deleteBlock(r)
                    reload += 1
                }
            },
            icon = FaGlyph.Ban,
        )
    }
}

@Composable
private fun BlockRow(vm: AdminViewModel, r: BlockRule, onDelete: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only kind "domain" gets the building icon; any other kind gets the envelope.
        FaIcon(
            glyph = if (r.kind == "domain") FaGlyph.Building else FaGlyph.Envelope,
            modifier = Modifier.width(28.dp),
            tint = colors.primary,
        )
        Column(Modifier.weight(1f)) {
            // A domain rule is shown with a leading "@", for example "@spam.com"; an address is
            // shown as stored.
            Text(
                text = if (r.kind == "domain") "@${r.value}" else r.value,
                color = colors.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
            // Zero hits reads as nothing blocked yet. Otherwise it shows the count, plus the last
            // hit date when one is known, for example "barrou 3 · última em …".
            val hits = if (r.hits == 0) "nada barrado ainda"
            else "barrou ${r.hits}" + (r.lastHitAt?.let { " · última em ${vm.formatDate(it)}" } ?: "")
            // The scope, hit summary and creator are joined with " · ", and the creator part is
            // left out when it is null.
            Text(
                text = listOfNotNull(scopeLabel(r), hits, r.createdBy?.let { "por $it" })
                    .joinToString(" · "),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The trash action is drawn only when the rule says it can be deleted, so other rules have
        // no removal path.
        if (r.canDelete) {
            IconAction(FaGlyph.TrashCan, "Tirar do bloqueio", onClick = onDelete)
        }
    }
}

/**
 * A missing project name or account email falls back to its id. Any scope other than "server" or
 * "project" is labelled as an account.
 */
private fun scopeLabel(r: BlockRule): String = when (r.scope) {
    "server" -> "Servidor inteiro"
    "project" -> "Projeto ${r.projectName ?: r.projectId}"
    else -> "Conta ${r.accountEmail ?: r.accountId}"
}

/** Opções do alcance, nesta ordem (servidor, projetos, contas pessoais). */
@Composable
private fun scopeOptions(vm: AdminViewModel): List<BlockScopeOption> {
    val projects = rememberAdminProjects(vm, true)
    // Personal accounts are the inbox accounts that have no projectId.
    val personal = vm.app.inbox.accounts.value.filter { it.projectId == null }
    return buildList {
        // The server-wide option exists only for superadmins, and then it is always the first
        // entry.
        if (vm.isSuperadmin) add(BlockScopeOption("server", "Servidor inteiro"))
        projects.forEach { add(BlockScopeOption("project", "Projeto ${it.name}", projectId = it.id)) }
        personal.forEach { add(BlockScopeOption("account", "Minha conta ${it.email}", accountId = it.id)) }
    }
}

@Composable
private fun NewBlockCard(vm: AdminViewModel, onCreated: () -> Unit) {
    val runner = rememberFormRunner()
    val options = scopeOptions(vm)
    var value by remember { mutableStateOf("") }
    var byDomain by remember { mutableStateOf(false) }
    // Points into options, which is rebuilt on each composition, so the index is clamped before
    // use below.
    var scopeIndex by remember { mutableIntStateOf(0) }
    val asking = remember { mutableStateOf<Pair<BlockInput, BlockPreview>?>(null) }
    // The success message is cleared as soon as the value field is edited.
    var done by remember { mutableStateOf<String?>(null) }

    SectionCard(
        title = "Novo bloqueio",
        icon = FaGlyph.Ban,
        subtitle = "Endereço inteiro ou domínio (vale para os subdomínios)",
    ) {
        // With no scope available the card shows only the notice and returns early. This also
        // keeps the clamp below from running on an empty list.
        if (options.isEmpty()) {
            InfoText("Você não administra nenhum projeto nem tem conta pessoal: bloquear é com o admin do projeto.")
            return@SectionCard
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // These two checkboxes act as radio buttons: each one sets a fixed value and ignores
            // the toggled state.
            CheckRow("Endereço", checked = !byDomain, onChange = { byDomain = false })
            CheckRow("Domínio inteiro", checked = byDomain, onChange = { byDomain = true })
        }
        Field(
            if (byDomain) "Domínio (ex.: spam.com)" else "Endereço (ex.: promo@spam.com)",
            value,
            { value = it; done = null },
        )

        // Keeps the index valid if the list shrinks; for example, index 3 with two options becomes
        // 1.
        val option = options[scopeIndex.coerceIn(0, options.lastIndex)]
        SelectField(label = "Onde vale", value = option.label) { close ->
            options.forEachIndexed { i, o ->
                CompactMenuItem(onClick = { scopeIndex = i; close() }, text = { Text(o.label) })
            }
        }

        runner.error?.let { ResultBanner(it, success = false) }
        done?.let { ResultBanner(it, success = true) }
        // The input is built from the state at click time with a trimmed value. The dialog opens
        // only if previewBlock returns without error.
        Button(
            onClick = {
                val input = BlockInput(option.scope, if (byDomain) "domain" else "address", value.trim(), option.projectId, option.accountId)
                runner.run { asking.value = input to vm.previewBlock(input) }
            },
            enabled = value.isNotBlank() && !runner.busy,
        ) { Text("Bloquear") }
    }

    asking.value?.let { (input, preview) ->
        // Apagar as mensagens já recebidas vem marcado; a opção só aparece quando há o que apagar.
        var purge by remember(preview) { mutableStateOf(true) }
        // remember(preview) resets the purge choice to checked for each new preview. The confirm
        // button is disabled when the preview says the rule already exists.
        ConfirmDialog(
            title = "Bloquear ${preview.value}?",
            text = if (preview.exists) "Esse bloqueio já existe neste alcance."
            else "O que chegar daqui em diante é apagado de vez do servidor de e-mail.",
            confirmLabel = "Bloquear",
            onDismiss = { asking.value = null },
            onConfirm = {
                asking.value = null
                runner.run {
                    // Purge is sent as true only when there are existing messages to delete.
                    // Clearing the field, showing the message and notifying the pane happen only
                    // after createBlock succeeds.
                    vm.createBlock(input, purge = purge && preview.existing > 0)
                    value = ""
                    done = "${preview.value} bloqueado."
                    onCreated()
                }
            },
            destructive = true,
            confirmEnabled = !preview.exists,
            icon = FaGlyph.Ban,
            content = {
                if (preview.existing > 0) {
                    // Shown only when the preview counts existing messages, which matches the
                    // condition used on confirm.
                    CheckRow(
                        label = "Apagar também as ${preview.existing} mensagens que já estão no Inbox",
                        checked = purge,
                        onChange = { purge = it },
                    )
                }
            },
        )
    }
}
