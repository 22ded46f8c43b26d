package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.RuleCondition
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FormRunner
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.SelectField
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/**
 * Editor de um filtro: o dono, dados básicos, listas de condições e exceções, ações na ordem em
 * que rodam, a opção “parar aqui” e a aplicação em conversas já recebidas.
 */
@Composable
fun RuleEditor(
    vm: AdminViewModel,
    ctx: RuleContext,
    initial: MailRule,
    onClose: (MailRule?) -> Unit,
) {
    val runner = rememberFormRunner()
    // Runs once per composition: a new rule whose owner the user cannot edit starts under the
    // first editable owner instead.
    var rule by remember { mutableStateOf(editableOwner(initial, ctx)) }
    var saved by remember { mutableStateOf<MailRule?>(null) }
    // Base para detectar mudanças; _applying_ trava o formulário durante uma aplicação.
    var base by remember { mutableStateOf(initial) }
    var applying by remember { mutableStateOf(false) }

    // Null when the rule's key matches none of the listed owners; then the choices below are empty
    // and a new rule is read-only.
    val owner = ctx.owners.firstOrNull { it.key == RuleOwner.keyOf(rule) }
    // An existing rule follows its own canEdit flag, as the server last gave it (a new rule, once
    // saved, takes the saved one's). A new rule follows its owner's flag, and an unknown owner
    // counts as not editable.
    val readOnly = (if (rule.id != 0L) !rule.canEdit else !(owner?.canEdit ?: false))
    val choices = owner?.let { ctx.choices(it) }
        ?: RuleChoices(emptyList(), emptyList(), emptyList(), false)
    // While an apply is running, the whole form is locked even for editors.
    val scope = RuleEditScope(choices, ctx.names(), readOnly = readOnly || applying)
    // Mudar o filtro apaga o aviso de filtro salvo.
    fun change(r: MailRule) { rule = r; saved = null }

    fun save() {
        // Validation failures set runner.error and return without calling the server.
        saveRule(vm, runner, rule) { r ->
            rule = r
            saved = r
            // Resetting base to the saved rule makes dirty false again, as long as the rule has a
            // nonzero id.
            base = r
        }
    }
    // Returns the last saved rule. With nothing saved, it returns the current rule only if it
    // already has an id, so an unsaved new rule returns null. Editing after a save clears saved,
    // so the edited rule is returned instead.
    val close = {
        val handedOff = saved
        if (handedOff != null) onClose(handedOff) else onClose(rule.takeIf { it.id != 0L })
    }

    TextButton(onClick = close) { Text("← Voltar") }
    PageHeader(
        title = if (rule.id == 0L) "Novo filtro" else base.name,
        subtitle = owner?.label,
        glyph = FaGlyph.Filter,
    )
    if (readOnly) {
        InfoText("Só leitura: mudar os filtros deste dono pede a permissão \"Criar, mudar e apagar filtros\".")
    }

    // Dados básicos.
    RuleBasicsCard(ctx, rule, scope, ::change)

    // Condições, com a escolha E/Ou quando há mais de uma.
    ConditionsCard(
        title = "Condições",
        subtitle = "Quando o filtro roda. Sem condições, vale para todas as mensagens.",
        items = rule.conditions,
        scope = scope,
        onChange = { list -> change(rule.copy(conditions = list)) },
    ) {
        // The E/Ou choice shows only with two or more conditions, but rule.match keeps its value
        // when it is hidden.
        if (rule.conditions.size > 1) {
            MatchChoice(rule.match, scope.readOnly) { m -> change(rule.copy(match = m)) }
        }
    }
    // Exceções.
    ConditionsCard(
        title = "Exceções",
        subtitle = "Se qualquer exceção bater, o filtro não roda nessa mensagem.",
        items = rule.exceptions,
        scope = scope,
        onChange = { list -> change(rule.copy(exceptions = list)) },
    )

    // Ações, na ordem em que rodam.
    ActionsCard(rule, scope, ::change)

    // Aplicar a conversas já recebidas.
    val dirty = rule.id == 0L || rule != base
    // A new rule is always dirty. An existing one is dirty when it differs from the last saved or
    // initial version.
    RuleTestCard(vm, rule, canRun = !readOnly, dirty = dirty, onApplying = { applying = it })

    if (saved != null) InfoText("Filtro salvo. Ele já vale para as próximas mensagens.")
    if (!readOnly) {
        SaveActions(PendingEdit(dirty, runner.busy, runner.error, saved != null,
            ::save, close, if (rule.id == 0L) "Criar filtro" else "Salvar"))
    }
}

/** Valida o filtro e, se estiver completo, grava-o no servidor e entrega o resultado. */
private fun saveRule(
    vm: AdminViewModel,
    runner: FormRunner,
    rule: MailRule,
    onSaved: (MailRule) -> Unit,
) {
    val problem = problemOf(rule)
    if (problem != null) {
        runner.error = problem
        return
    }
    runner.run {
        val input = rule.toTrimmedInput()
        onSaved(rulesCall { saveRuleRequest(rule, vm, input) })
    }
}

/**
 * Um filtro novo cujo dono não pode ser editado passa para o primeiro dono editável, se houver.
 */
private fun editableOwner(r: MailRule, ctx: RuleContext): MailRule {
    // Existing rules never change owner here.
    if (r.id != 0L) return r
    val own = ctx.owners.firstOrNull { it.key == RuleOwner.keyOf(r) && it.canEdit }
    if (own != null) return r
    val first = ctx.owners.firstOrNull { it.canEdit } ?: return r
    // Scope, account and project are copied together so the owner key stays consistent.
    return r.copy(scope = first.scope, accountId = first.accountId, projectId = first.projectId)
}

/**
 * Checks run in this order and only the first failing message is shown.
 */
private fun problemOf(r: MailRule): String? = when {
    r.name.isBlank() -> "Dê um nome ao filtro."
    r.actions.isEmpty() -> "Escolha pelo menos uma ação."
    (r.conditions + r.exceptions).any(RuleCopy::incomplete) -> "Preencha o valor de todas as condições e exceções."
    r.actions.any(RuleCopy::incomplete) -> "Escolha a pasta, a etiqueta ou a categoria de cada ação."
    else -> null
}

/** Nome, dono, aviso de filtro do projeto e a opção de ligar o filtro. */
@Composable
private fun RuleBasicsCard(
    ctx: RuleContext,
    rule: MailRule,
    scope: RuleEditScope,
    onChange: (MailRule) -> Unit,
) {
    SectionCard("Filtro", glyph = FaGlyph.Filter, subtitle = "Nome e onde vale") {
        Field("Nome", rule.name, { v -> onChange(rule.copy(name = v)) },
            enabled = !scope.readOnly, placeholder = "ex.: Boletos para o Financeiro")
        val owner = ctx.owners.firstOrNull { it.key == RuleOwner.keyOf(rule) }
        SelectField(
            label = "Vale em",
            current = owner?.label ?: "?",
            enabled = rule.id == 0L && !scope.readOnly,
        ) { hide ->
            ctx.owners.filter { it.canEdit }.forEach { o ->
                CompactMenuItem(
                    label = { Text(o.label) },
                    onClick = {
                        onChange(rule.copy(scope = o.scope, accountId = o.accountId,
                            projectId = o.projectId))
                        hide()
                    },
                    leadingIcon = { FaIcon(o.icon(chosen = o.key == owner?.key), null) },
                )
            }
        }
        // This compares with the literal "project" scope value.
        if (rule.scope == "project") {
            InfoText("Filtro do projeto: vale em todas as contas dele e roda antes dos filtros de cada conta.")
        }
        CheckRow("Ligado", rule.enabled,
            { value -> onChange(rule.copy(enabled = value)) }, !scope.readOnly)
    }
}

/** Escolha E/Ou do grupo de condições. */
@Composable
private fun MatchChoice(match: String, readOnly: Boolean, onChange: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Any match value other than "any" shows as E, and clicking it writes "all".
        FilterChip(
            selected = match != "any",
            onClick = { onChange("all") },
            label = { Text("E: todas as condições") },
            enabled = !readOnly,
        )
        FilterChip(
            selected = match == "any",
            onClick = { onChange("any") },
            label = { Text("Ou: basta uma") },
            enabled = !readOnly,
        )
    }
}

/**
 * Lista de condições de um grupo, com um conteúdo opcional no topo (slot `top`) e o botão de
 * adicionar quando o formulário pode ser mudado.
 */
@Composable
private fun ConditionsCard(
    title: String,
    subtitle: String,
    items: List<RuleCondition>,
    scope: RuleEditScope,
    onChange: (List<RuleCondition>) -> Unit,
    top: @Composable () -> Unit = {},
) {
    // The glyph and the add label depend on the title being exactly "Condições"; any other title
    // gets the exception variants.
    SectionCard(title, glyph = if (title == "Condições") FaGlyph.MagnifyingGlass else FaGlyph.Ban,
        subtitle = subtitle) {
        top()
        items.forEachIndexed { i, c ->
            if (i > 0) HorizontalDivider()
            // Edits replace or drop by index on a copy, and the new list is handed to onChange.
            ConditionRow(c, scope,
                onChange = { next ->
                    onChange(items.toMutableList().also { it[i] = next })
                },
                onRemove = {
                    onChange(items.filterIndexed { j, _ -> j != i })
                })
        }
        if (!scope.readOnly) {
            // New rows start with the "from" condition.
            TextButton(onClick = { onChange(items + RuleCopy.condition("from")) }) {
                Text(if (title == "Condições") "+ Adicionar condição" else "+ Adicionar exceção")
            }
        }
    }
}

/** Ações do filtro, na ordem em que rodam, e a opção “parar aqui”. */
@Composable
private fun ActionsCard(
    rule: MailRule,
    scope: RuleEditScope,
    onChange: (MailRule) -> Unit,
) {
    SectionCard("Ações", glyph = FaGlyph.CircleCheck,
        subtitle = "O que fazer com a mensagem, nesta ordem") {
        rule.actions.forEachIndexed { i, action ->
            if (i > 0) HorizontalDivider()
            ActionRow(action, scope,
                onChange = { next ->
                    onChange(rule.copy(actions = rule.actions.toMutableList().also { it[i] = next }))
                },
                onRemove = {
                    onChange(rule.copy(actions = rule.actions.filterIndexed { j, _ -> j != i }))
                })
        }
        if (rule.actions.isEmpty()) {
            InfoText("Nenhuma ação ainda: escolha pelo menos uma.")
        }
        if (!scope.readOnly) {
            // RuleCopy.action receives the current actions when building the new one.
            TextButton(onClick = {
                onChange(rule.copy(actions = rule.actions + RuleCopy.action(rule.actions)))
            }) { Text("+ Adicionar ação") }
        }
        CheckRow("Parar aqui (não rodar os filtros seguintes)",
            rule.stop, { value -> onChange(rule.copy(stop = value)) }, !scope.readOnly)
    }
}
