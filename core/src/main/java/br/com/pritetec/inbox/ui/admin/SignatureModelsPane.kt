/*
 * Admin pane for signature models. The master list reads `vm.signatureModels.models`. The detail
 * side uses the local `selected` id to choose what to show: an empty state, a blank form, or the
 * form for an existing model. The form keeps its own name and body copies and compares them with
 * the stored model to get `dirty`. It offers save and revert either through the shared edit bar
 * returned by `publishEdit` or through its own buttons, never both. Preview, apply and delete use
 * the stored model and `vm.app` data. `UseSignatureModel` is a separate menu that hands back a
 * model body translated for one account.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.SignatureModel
import br.com.pritetec.inbox.editor.AccountSignature
import br.com.pritetec.inbox.ui.SignatureCodeField
import br.com.pritetec.inbox.ui.SignaturePreviewFor
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FormButtons
import br.com.pritetec.inbox.ui.components.MasterDetail
import br.com.pritetec.inbox.ui.components.rememberFormRunner
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.ScrollArea
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.NavItem
import br.com.pritetec.inbox.ui.components.ListHeading
import br.com.pritetec.inbox.ui.components.EmptyState
import br.com.pritetec.inbox.ui.components.PaperPreview
import br.com.pritetec.inbox.ui.components.ResultBanner

/**
 * Value of `selected` that opens the blank form; null means nothing is chosen, and any other value
 * is looked up among the loaded models.
 */
private const val NEW_MODEL = -1L

/**
 * Assinaturas em modelos: lista à esquerda; à direita, o editor do modelo escolhido, com
 * pré-visualização e aplicação às contas e aos projetos.
 */
@Composable
fun SignatureModelsPane(vm: AdminViewModel) {
    // Collected as Compose state, so the list and the detail side recompose whenever the models
    // flow emits.
    val models by vm.signatureModels.models.collectAsState()
    // Held with `remember`, so the chosen model lives only as long as this composable stays in the
    // composition.
    var selected by remember { mutableStateOf<Long?>(null) }

    MasterDetail(
        selected,
        {
            // The heading count follows the list, so creating or deleting a model updates it.
            ListHeading("Modelos", models.size)
            FilledTonalButton(onClick = { selected = NEW_MODEL }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text("Novo modelo")
            }
            ScrollArea(Modifier.weight(1f)) {
                if (models.isEmpty()) InfoText("Nenhum modelo ainda.", Modifier.padding(12.dp))
                models.forEach {
                    NavItem(
                        label = it.name,
                        selected = selected == it.id,
                        onClick = { selected = it.id },
                        icon = FaGlyph.Signature,
                    )
                }
            }
        },
        {
            val id = selected
            when {
                // Nada selecionado: convida a criar um modelo.
                id == null -> EmptyState(
                    FaGlyph.Signature,
                    "Assinaturas em modelos",
                    "Escreva uma vez, com variáveis, e aplique a várias contas e projetos.",
                ) { FilledTonalButton(onClick = { selected = NEW_MODEL }) { Text("Novo modelo") } }
                // The id returned by a successful save is fed back into `selected`, so a newly
                // created model leaves the blank form and opens as an existing model.
                id == NEW_MODEL -> SignatureModelForm(vm, null) { selected = it }
                else -> models.find { it.id == id }?.let { SignatureModelForm(vm, it) { n -> selected = n } }
            }
        },
    )
}

@Composable
private fun SignatureModelForm(vm: AdminViewModel, model: SignatureModel?, onSelect: (Long?) -> Unit) {
    // Runner whose `busy` and `error` drive both the shared bar and the form's own buttons and
    // error text.
    val run = rememberFormRunner()
    // Keyed on `model`, so choosing another model resets the field to that model's value, or to
    // empty for a new one.
    var name by remember(model) { mutableStateOf(model?.name.orEmpty()) }
    var body by remember(model) { mutableStateOf(model?.body.orEmpty()) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Compares the fields with the stored values: stored name "A" with field "A " is dirty. For a
    // new model, typing anything non-empty makes it dirty.
    val dirty = name != (model?.name.orEmpty()) || body != (model?.body.orEmpty())

    // Runs the save under the runner and passes its result to `onSelect`, which is how a new model
    // becomes selected after its first save.
    val save: () -> Unit = { run.run { onSelect(vm.saveSignatureModel(model, name, body)) } }
    // Restores the stored values, or clears both fields when the form is for a new model.
    val revert: () -> Unit = { name = model?.name.orEmpty(); body = model?.body.orEmpty() }

    // Quando a edição aparece na barra comum, o formulário não mostra os próprios botões.
    val inBar = publishEdit(PendingEdit(dirty, run.busy, run.error, false, save, revert))

    // Pré-visualiza com os dados da primeira conta.
    val sample = vm.app.accounts.value.firstOrNull()
    // Null when there are no accounts, when the first account has no `projectId`, or when no
    // loaded project matches it.
    val sampleProject = sample?.projectId?.let { pid -> vm.app.inbox.projects.value.firstOrNull { it.id == pid } }
    // The same variables feed the editor field and the preview, so both substitute identical
    // sample values.
    val previewVars = AccountSignature.variables(sample?.email, sampleProject, vm.app.session.user)

    // The apply card appears only for a saved model and gets `!dirty` as `enabled`, so applying is
    // offered only while the fields match what is stored.
    Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
        ModelHeader(model, onDelete = { confirmDelete = true })

        // Modelo (editor) e pré-visualização lado a lado quando cabem.
        SideBySide(
            first = { mod -> // ── O modelo: nome + corpo ────────────────────────
                SectionCard("Modelo", mod, icon = FaGlyph.PenToSquare, subtitle = "Nome e conteúdo, com variáveis") {
                    Field("Nome do modelo (ex.: Padrão da empresa)", name, { name = it })
                    SignatureCodeField(
                        "Assinatura", body, { body = it },
                        previewVars,
                    )
                    // Own error text and buttons appear only when the shared bar did not take the
                    // edit, which avoids two save buttons.
                    if (!inBar) {
                        run.error?.let { ErrorText(it) }
                        FormButtons(run.busy, onSave = save, onCancel = revert)
                    }
                }
            },
            second = { mod -> // ── Pré-visualização ───────
                SectionCard("Pré-visualização", mod, icon = FaGlyph.Eye, subtitle = sample?.let { "Com os dados de ${it.email}" }) {
                    // Renders the live `body` being typed, not the stored one, so the preview
                    // changes before saving.
                    PaperPreview(null) {
                        SignaturePreviewFor(body, previewVars, vm.platform)
                    }
                }
            },
        )

        // ── Aplicar a contas e projetos ───────────────────────────────
        model?.let { m -> ApplyCard(vm, m, dirty) }
    }

    // The dialog closes before the deletion starts. `onSelect` is passed to the delete helper so
    // it can change the selection once the model is gone.
    if (confirmDelete && model != null) {
        ConfirmDialog(
            "Apagar o modelo \"${model.name}\"?",
            "Apagar",
            { confirmDelete = false; run.run { signatureModelDelete(vm, model, onSelect) } },
            { confirmDelete = false },
            "As assinaturas já aplicadas às contas continuam como estão.",
        )
    }
}

@Composable
private fun ApplyCard(vm: AdminViewModel, model: SignatureModel, dirty: Boolean) {
    // One runner is shared by both apply sections, so a failure in either shows in the single
    // banner at the bottom of the card.
    val applyRun = rememberFormRunner()
    SectionCard("Aplicar o modelo", icon = FaGlyph.PaperPlane, subtitle = "Troca a assinatura das contas e dos projetos escolhidos (pede confirmação)") {
        ApplyToAccounts(vm, model, enabled = !dirty, runner = applyRun)
        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.outlineVariant)
        ApplyToProjects(vm, model, enabled = !dirty, runner = applyRun)
        applyRun.error?.let { ResultBanner(it, success = false) }
    }
}

@Composable
private fun ModelHeader(model: SignatureModel?, onDelete: () -> Unit) {
    PageHeader(
        title = model?.name ?: "Novo modelo",
        subtitle = "Modelo de assinatura: escreva uma vez e aplique às contas e aos projetos",
        icon = FaGlyph.Signature,
    ) {
        // A new model has nothing to delete, so the overflow menu exists only for saved ones.
        if (model != null) {
            var menu by remember { mutableStateOf(false) }
            Box {
                IconButton(onClick = { menu = true }) { Text("⋮") }
                AppMenu(menu, { menu = false }) {
                    CompactMenuItem({ Text("Apagar") }, { menu = false; onDelete() }, { Text("\u2716") })
                }
            }
        }
    }
}

/**
 * Com largura de pelo menos [SIDE_BY_SIDE_MIN], mostra os dois blocos lado a lado;
 * abaixo disso, empilha.
 */
@Composable
private fun SideBySide(
    first: @Composable (Modifier) -> Unit,
    second: @Composable (Modifier) -> Unit,
) {
    BoxWithConstraints {
        // At 1200 dp the two blocks sit in a row with equal weight, about half each minus the gap;
        // at 700 dp they stack in a column at full width.
        if (maxWidth >= SIDE_BY_SIDE_MIN) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Sections.gap),
                verticalAlignment = Alignment.Top,
            ) {
                first(Modifier.weight(1f))
                second(Modifier.weight(1f))
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
                first(Modifier)
                second(Modifier)
            }
        }
    }
}

/** Largura mínima para os dois painéis lado a lado. */
private val SIDE_BY_SIDE_MIN = 980.dp

/**
 * Menu para escolher um modelo: entrega a [onPick] o corpo do modelo traduzido para a
 * conta indicada.
 */
@Composable
fun UseSignatureModel(vm: AdminViewModel, accountId: Long, onPick: (String) -> Unit) {
    val models by vm.signatureModels.models.collectAsState()
    // Finds the target account by id in the current accounts value; no match falls through to the
    // hint below.
    val account = vm.app.accounts.value.firstOrNull { it.id == accountId }
    // The menu needs both a model to pick and an account to translate for; otherwise only the hint
    // is shown.
    if (models.isEmpty() || account == null) {
        InfoText("Dica: crie modelos na aba \"Assinaturas\" e aplique a várias contas de uma vez.")
        return
    }
    var menu by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { menu = true }) { Text("Aplicar modelo") }
        AppMenu(menu, { menu = false }) {
            models.forEach { m ->
                CompactMenuItem({ Text(m.name) }, {
                    menu = false
                    // The menu closes first. When `translate` returns null, `onPick` is not called
                    // and the caller's text stays unchanged.
                    vm.signatureModels.translate(m.body, account)?.let(onPick)
                })
            }
        }
    }
}
