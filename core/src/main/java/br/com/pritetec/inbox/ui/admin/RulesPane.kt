/*
 * Shows the mail filter admin pane, where filters are rules owned by a project or an account.
 * RulesPane loads every rule from the API, picks the selected owner from the rule context, and
 * shows a help page, the rule editor or the filter list. OwnerRules keeps only the chosen owner's
 * rules, sorts them by position and wires each row to the actions built by ruleListActions. Those
 * actions change the local list first, call the API inside a FormRunner, then bump a reload
 * counter. That counter is a LaunchedEffect key, so bumping it refetches the list from the server.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.deleteRule
import br.com.pritetec.inbox.api.reorderRules
import br.com.pritetec.inbox.api.rules
import br.com.pritetec.inbox.ui.components.ConfigPage
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.FormRunner
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.SelectField
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/** Filtros de e-mail: lista, ordem e cascata de escopo. O editor de uma regra vive em [RuleEditor]. */
@Composable
fun RulesPane(vm: AdminViewModel, draft: MailRule? = null) {
    val ctx = rememberRuleContext(vm.app)
    val loader = rememberFormRunner()
    val runner = rememberFormRunner()
    // Null means the first load has not finished yet, which is different from an empty list: the
    // header count stays hidden while this is null.
    var rules by remember { mutableStateOf<List<MailRule>?>(null) }
    // Incrementing this counter is how the pane asks for a fresh fetch, because it is one of the
    // LaunchedEffect keys below.
    var reload by remember { mutableIntStateOf(0) }
    // Starts at the draft's owner so the list shows that owner once the editor closes; null falls
    // back to the first owner.
    var ownerKey by remember { mutableStateOf(draft?.let { RuleOwner.keyOf(it) }) }
    // A non-null value shows the editor, so passing a draft opens the pane straight into editing
    // it.
    var editing by remember { mutableStateOf(draft) }
    var help by remember { mutableStateOf(false) }
    // Restarts whenever reload changes or the liveReloadKey value for these names changes. The
    // loader runner keeps load errors apart from action errors.
    LaunchedEffect(reload, liveReloadKey(vm.app, "rules", "labels", "folders")) {
        loader.run { rules = vm.app.api.rules() }
    }

    // Falls back to the first owner when ownerKey matches none; owner is null only when ctx.owners
    // is empty.
    val owner = ctx.owners.find { it.key == ownerKey } ?: ctx.owners.firstOrNull()
    when {
        help -> ConfigPage { OrganizeHelp { help = false } }
        // Keying on the rule discards the editor's remembered state when a different rule is
        // opened.
        editing != null -> key(editing) {
            ConfigPage {
                // A null result leaves the selected owner unchanged. Either way the editor closes
                // and the list reloads.
                RuleEditor(vm, ctx, editing!!) { saved ->
                    if (saved != null) ownerKey = RuleOwner.keyOf(saved)
                    editing = null
                    reload++
                }
            }
        }

        else -> ConfigPage {
            PageHeader(
                "Filtros",
                "Regras que rodam na chegada de cada e-mail recebido: se as condições baterem, fazem as ações (mover para uma pasta, pôr etiqueta ou categoria, marcar como lida…).",
                FaGlyph.Filter,
            ) { HelpButton { help = true } }
            // Returning from ConfigPage skips the rules section entirely when there is nothing to
            // choose from.
            if (owner == null) {
                InfoText("Nenhuma conta nem projeto neste Inbox.")
                return@ConfigPage
            }
            OwnerRules(vm, ctx, owner, rules, OwnerRulesHost(
                chooseOwner = { ownerKey = it }, edit = { editing = it },
                actions = ruleListActions(vm, runner, rules, { rules = it }) { reload++ },
                error = loader.error ?: runner.error,
            ))
        }
    }
}

/** O botão de ajuda ao lado do título. */
@Composable
fun HelpButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Ajuda") }
}

/** Os filtros de um dono (projeto ou conta): cabeçalho (escolhe quem), aviso de permissão, aviso de precedência
 *  e a lista ordenada — ligar, subir/descer, editar, duplicar, excluir. */
@Composable
private fun OwnerRules(
    vm: AdminViewModel, ctx: RuleContext, owner: RuleOwner, rules: List<MailRule>?,
    cb: OwnerRulesHost,
) {
    // Index i in this sorted list is the on-screen order, and the move action relies on it.
    val mine = (rules ?: emptyList()).filter { owner.owns(it) }.sortedBy { it.position }
    // Holds the rule waiting for delete confirmation; nothing is deleted until the dialog
    // confirms.
    var removing by remember { mutableStateOf<MailRule?>(null) }
    SectionCard(
        if (owner.scope == "project") "Filtros do projeto" else "Filtros da conta",
        Modifier,
        FaGlyph.Filter,
        countText(mine.size).takeIf { rules != null },
        header = { if (owner.canEdit) NewRuleButton(owner, cb.edit) },
    ) {
        SelectField("Projeto ou conta", owner.label) { close ->
            ctx.owners.forEach { o ->
                CompactMenuItem(
                    { Text(o.label) },
                    {
                        cb.chooseOwner(o.key)
                        close()
                    },
                    { FaIcon(o.icon(o.key == owner.key), null) },
                )
            }
        }
        InfoText(
            if (owner.scope == "project")
                "Os filtros do projeto valem em todas as contas dele e rodam antes dos filtros de cada conta."
            else "Os filtros da conta rodam depois dos filtros do projeto (se a conta tiver um)."
        )
        if (!owner.canEdit) {
            InfoText(
                "Você só vê estes filtros: quem muda é quem administra " +
                        if (owner.scope == "project") "o projeto." else "a conta."
            )
        }
        // Shows the load error if there is one, otherwise the last action error.
        cb.error?.let { ResultBanner(it, false) }
        val names = ctx.names()
        // With three rules, row 0 gets canUp false and row 2 gets canDown false, which disables
        // the matching arrows.
        mine.forEachIndexed { i, r ->
            if (i > 0) HorizontalDivider()
            RuleListRow(vm, r, RuleCopy.summary(r, names), RuleRowActions(
                canUp = i > 0, canDown = i < mine.lastIndex,
                edit = { cb.edit(r) }, toggle = { on -> cb.actions.toggle(r, on) },
                move = { delta -> cb.actions.move(mine, i, delta) },
                duplicate = { cb.actions.duplicate(r) },
                delete = { removing = r },
            ))
        }
    }
    removing?.let { r ->
        ConfirmDialog(
            title = "Excluir o filtro “${r.name}”?",
            confirmLabel = "Excluir", onConfirm = { removing = null; cb.actions.delete(r) },
            onDismiss = { removing = null },
            text = "Ele deixa de rodar nas próximas mensagens. O que ele já fez (pastas, etiquetas, categorias) continua como está.",
            destructive = true,
        )
    }
}

/** "Nenhum filtro" / "1 filtro" / "N filtros · rodam de cima para baixo" (o subtítulo do cabeçalho). */
private fun countText(n: Int) = when (n) {
    // For example, n = 3 falls to the else branch and gives "3 filtros · rodam de cima para
    // baixo".
    0 -> "Nenhum filtro"
    1 -> "1 filtro"
    else -> "$n filtros · rodam de cima para baixo"
}

/** O "Novo filtro" do cabeçalho: abre o editor com uma regra nova do dono selecionado. */
@Composable
private fun NewRuleButton(owner: RuleOwner, onEdit: (MailRule) -> Unit) {
    // The new rule carries only the owner's scope and ids; every other field takes MailRule's
    // constructor defaults.
    Button(onClick = {
        onEdit(MailRule(
            scope = owner.scope, accountId = owner.accountId, projectId = owner.projectId,
        ))
    }) { Text("Novo filtro") }
}

/** Os cliques da lista de filtros — toggle, mover, duplicar, excluir, cada um recarregando a lista no fim. */
private fun ruleListActions(
    vm: AdminViewModel, runner: FormRunner,
    rules: List<MailRule>?, set: (List<MailRule>?) -> Unit, reload: () -> Unit,
): RuleListActions {
    val api = vm.app.api
    // Roda o bloco no runner e recarrega a lista.
    val sync: (suspend () -> Unit) -> Unit = { block ->
        runner.run {
            // reload sits in finally, so it runs whether the call returns or throws, and the
            // local change is replaced by the server's state either way.
            try {
                block()
            } finally {
                reload()
            }
        }
    }
    // Toggle is ignored while the runner is busy. Otherwise it flips enabled on the rule with the
    // same id in the local list, then persists the change, and the sync reload replaces it with
    // server state.
    return RuleListActions(
        { r, on -> if (!runner.busy) { set(rules?.map { if (it.id == r.id) it.copy(enabled = on) else it }); sync { setRuleEnabled(api, r, on) } } },
        // Move a regra: aplica já na lista local e manda a nova ordem.
        { mine, i, dir ->
            val j = i + dir
            // Moves past either end, and moves requested while another action runs, are silently
            // dropped.
            if (j in mine.indices && !runner.busy) {
                // For example, with [A, B, C], i = 2 and dir = -1, j is 1; removing C and
                // reinserting it at 1 gives [A, C, B].
                val moved = mine.toMutableList().apply { add(j, removeAt(i)) }
                // New positions are 0-based indexes within this owner's list. Rules of other
                // owners are not in the map, so they keep their position.
                val newPos = moved.withIndex().associate { (k, r) -> r.id to k }
                set(rules?.map { r -> newPos[r.id]?.let { r.copy(position = it) } ?: r })
                // The server gets this owner's full id order, not just the two rules that swapped.
                sync { api.reorderRules(moved.map { it.id }) }
            }
        },
        delete = { r ->
            runner.run {
                // Unlike the other actions, delete has no busy check and no local change, and
                // reload runs only if deleteRule returns normally.
                api.deleteRule(r.id)
                reload()
            }
        },
        duplicate = { r ->
            runner.run { duplicateRule(reload, api, r) }
        },
    )
}

/** Os dois botões ▲▼ de mover a regra na mesma cascata (desligados nas pontas da lista). */
@Composable
fun MoveArrows(first: Boolean, last: Boolean, onMove: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(0.dp), verticalAlignment = Alignment.CenterVertically) {
        // The delta passed to onMove is added to the row index, so -1 moves up and 1 moves down.
        ArrowButton(up = true, enabled = !first) { onMove(-1) }
        ArrowButton(up = false, enabled = !last) { onMove(1) }
    }
}
