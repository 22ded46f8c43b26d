/*
 * Builds two Compose sections that apply a saved signature model to marked email accounts or to
 * marked projects. Each public composable turns its rows into MultiOption entries, noting the ones
 * that already have a signature, and builds a suspend callback that calls the matching
 * signatureModels method and then vm.reloadAll(). Both hand off to ApplySection, which holds the
 * marked ids, a confirmation flag and the last result. The button opens a ConfirmDialog, and
 * confirming runs the callback through the FormRunner. ApplyTarget carries the wording for each
 * target, and ApplyRun bundles the model, the enabled flag and the runner.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.SignatureModel
import br.com.pritetec.inbox.data.ApplyResult
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.FormRunner
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.MultiNoun
import br.com.pritetec.inbox.ui.components.MultiOption
import br.com.pritetec.inbox.ui.components.MultiSelectField
import br.com.pritetec.inbox.ui.components.AdaptiveHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SubsectionTitle

/** Tamanho do botão de aplicar: 240 × 56. */
private val APPLY_BUTTON_WIDTH = 240.dp

private val APPLY_BUTTON_HEIGHT = 56.dp

/** Nota das opções que já têm assinatura própria. */
private const val HAS_SIGNATURE = "já tem assinatura"

/**
 * Aplica o modelo às contas marcadas. A marca nasce vazia e a lista traz todas as contas, anotando as que já têm assinatura.
 */
@Composable
fun ApplyToAccounts(
    vm: AdminViewModel,
    model: SignatureModel,
    enabled: Boolean,
    runner: FormRunner,
) {
    // Collected as Compose state, so the options list is rebuilt whenever state.accounts changes.
    val state by vm.state.collectAsState()
    val options =
        state.accounts.map { row ->
            val signature = row.settings?.signatureHtml ?: row.account.signatureHtml
            MultiOption(
                id = row.account.id,
                name = row.account.email,
                note = if (!signature.isNullOrBlank()) HAS_SIGNATURE else null,
            )
        }
    // A fresh ApplyRun is made on every recomposition. Being a data class, it compares equal while
    // the model, flag and runner are unchanged.
    val run = ApplyRun(model, enabled, runner)
    // Keyed on vm and model, so the same lambda is reused until either changes. A new model
    // therefore yields a lambda that applies the new body.
    val onApply: suspend (Set<Long>) -> ApplyResult =
        remember(vm, model) {
            { marked ->
                val result = vm.signatureModels.apply(model.body, marked)
                // Reached only after apply returns. If apply throws, no reload happens and the
                // exception leaves the lambda.
                vm.reloadAll()
                result
            }
        }

    ApplySection(ACCOUNTS, options, run, onApply)
}

/**
 * Aplica o modelo aos projetos marcados. Sem projetos, não mostra nada.
 */
@Composable
fun ApplyToProjects(
    vm: AdminViewModel,
    model: SignatureModel,
    enabled: Boolean,
    runner: FormRunner,
) {
    val projects = rememberAdminProjects(vm)
    // Returning here removes the section from composition, so its marked set and last result are
    // dropped when the project list empties.
    if (projects.isEmpty()) return // não tem projeto, não tem onde pôr.

    val options =
        projects.map { p ->
            MultiOption(
                id = p.id,
                name = p.name,
                note = if (!p.signatureTemplate.isNullOrBlank()) HAS_SIGNATURE else null,
            )
        }
    val run = ApplyRun(model, enabled, runner)
    val onApply: suspend (Set<Long>) -> ApplyResult =
        remember(projects, vm, model) {
            { marked ->
                val chosen: Map<Long, String> = projects.filter { it.id in marked }.associate { it.id to it.name }
                val result = vm.signatureModels.applyToProjects(model.body, chosen)
                vm.reloadAll()
                result
            }
        }

    ApplySection(PROJECTS, options, run, onApply)
}

/**
 * Os dizeres que mudam conforme o alvo do modelo.
 */
private data class ApplyTarget(
    val title: String,
    val icon: FaGlyph,
    val info: String,
    val label: String,
    val noun: MultiNoun,
    val kind: String,
)

/**
 * The kind text feeds the button label, the dialog title and the result message. The noun is
 * passed to MultiSelectField.
 */
private val ACCOUNTS =
    ApplyTarget(
        title = "Contas",
        icon = FaGlyph.Envelope,
        info =
            "A assinatura das contas marcadas é trocada por este modelo, com " +
                "as variáveis preenchidas para cada uma ({nome} e {cargo} ficam os de quem aplica). " +
                "A da conta vale antes da do projeto. Depois dá para ajustar na conta.",
        label = "Contas que recebem o modelo",
        noun = MultiNoun("contas", true),
        kind = "conta(s)",
    )

private val PROJECTS =
    ApplyTarget(
        title = "Projetos",
        icon = FaGlyph.Building,
        info =
            "A assinatura do projeto vale para as contas dele que não têm assinatura " +
                "própria, com {nome} e {cargo} de quem responde. Para cada atendente sair com os " +
                "próprios dados, aplique ao projeto e deixe a conta em branco.",
        label = "Projetos que recebem o modelo",
        noun = MultiNoun("projetos", false),
        kind = "projeto(s)",
    )

/**
 * Seleção, botão e confirmação comuns aos dois alvos.
 *
 * @param onApply aplica o modelo aos ids marcados e devolve o resultado.
 */
@Composable
private fun ApplySection(
    target: ApplyTarget,
    options: List<MultiOption>,
    run: ApplyRun,
    onApply: suspend (Set<Long>) -> ApplyResult,
) {
    /**
     * The run is unpacked so the body reads as plain locals.
     */
    val model = run.model
    val enabled = run.enabled
    val runner = run.runner
    // A marca recomeça vazia a cada modelo.
    var marked by remember(model.id) { mutableStateOf<Set<Long>>(emptySet()) }
    /**
     * Unkeyed, so an open dialog stays open if the model id changes while it is shown.
     */
    var confirm by remember { mutableStateOf(false) }
    // Resultado da última aplicação, zerado ao trocar de modelo.
    var result by remember(model.id) { mutableStateOf<ApplyResult?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SubsectionTitle(target.title, target.icon)
        Text(target.info, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

        AdaptiveHeader(
            gap = 12.dp,
            title = {},
            field = {
                MultiSelectField(
                    label = target.label,
                    options = options,
                    marked = marked,
                    onChange = { marked = it },
                    noun = target.noun,
                    enabled = !runner.busy,
                )
            },
            action = {
                Button(
                    onClick = { confirm = true },
                    enabled = enabled && marked.isNotEmpty() && !runner.busy,
                    modifier = Modifier.height(APPLY_BUTTON_HEIGHT).width(APPLY_BUTTON_WIDTH),
                ) {
                    FaIcon(FaGlyph.PaperPlane, null, Modifier.padding(end = 8.dp))
                    // With 3 accounts marked this reads "Aplicar a 3 conta(s)". While the runner
                    // is busy, the count is replaced by the progress text.
                    Text(if (runner.busy) "Aplicando…" else "Aplicar a ${marked.size} ${target.kind}")
                }
            },
        )

        // Shown alongside the disabled button, since the button needs enabled, at least one mark
        // and an idle runner.
        if (!enabled) InfoText("Salve o modelo antes de aplicar.")

        // O resultado da última aplicação fica visível até a próxima.
        result?.let { ResultBanner(it.message(target.kind), it.failed.isEmpty()) }
    }

    /**
     * Placed outside the Column, so it does not take part in the section's spacing.
     */
    if (confirm) {
        // onConfirm clears the old result first, so the banner disappears while the run is in
        // progress. It then snapshots marked into chosen and hands onApply to the runner, and the
        // result is stored only when onApply returns.
        ConfirmDialog(
            title = "Trocar a assinatura de ${marked.size} ${target.kind}?",
            confirmLabel = "Aplicar",
            onConfirm = {
                confirm = false
                result = null
                val chosen = marked
                runner.run { result = onApply(chosen) }
            },
            onDismiss = { confirm = false },
            text = "A assinatura atual é substituída pelo modelo \"${model.name}\".",
        )
    }
}

/** O que aplicar, sobre onde, e quem espera pelo resultado. */
private data class ApplyRun(
    val model: SignatureModel,
    val enabled: Boolean,
    val runner: FormRunner,
)
