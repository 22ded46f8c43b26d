/*
 * Builds the Compose form that creates or edits one reply template: title, category, flags and a
 * body written in a rich editor or as code. TemplateForm keys its state holders on the template,
 * so choosing another template rebuilds them. It compares them with the saved values to get a
 * dirty flag and hands save and discard to publishEdit, whose result decides whether the form's
 * own footer appears. canEditTemplate gates the footer, the delete button and the read-only
 * notice. checkTemplate holds the rules a template must pass before saving.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.data.can
import br.com.pritetec.inbox.editor.TemplateBody
import br.com.pritetec.inbox.html.HtmlEscape
import br.com.pritetec.inbox.html.HtmlText
import br.com.pritetec.inbox.ui.components.CodeEditor
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FormRunner
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FormButtons
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.VariableChips
import br.com.pritetec.inbox.ui.components.VariableHint
import br.com.pritetec.inbox.ui.components.rememberFormRunner
import br.com.pritetec.inbox.ui.composer.DocumentEditor
import br.com.pritetec.inbox.ui.composer.EditorKey
import br.com.pritetec.inbox.ui.composer.FormatToolbar
import br.com.pritetec.inbox.ui.composer.LinkDialog
import br.com.pritetec.inbox.ui.composer.RichDocumentEditor
import br.com.pritetec.inbox.ui.settings.LocalOpenTemplateHelp

/** Tag de teste da área do editor rico. */
const val TEMPLATE_EDITOR_TAG = "template-editor"

/**
 * Name and description pairs shown as chips under the rich editor, in this order; a chosen token
 * is HTML-escaped and inserted inline by TemplateEditor.
 */
private val TEMPLATE_HINTS = listOf(
    VariableHint("nome", "Nome do contato"),
    VariableHint("email", "E-mail do contato"),
    VariableHint("projeto", "Nome do projeto"),
    VariableHint("data", "Data de hoje"),
    VariableHint("ticket", "Código do ticket do contato"),
    VariableHint("assinatura", "Sua assinatura (some quando ela já está no e-mail)"),
)

/**
 * Shown by TemplateHeader whenever canEditTemplate returns false for the current template.
 */
private const val READ_ONLY_TEMPLATE = "Só leitura: esta resposta é de outra pessoa. " +
    "Mudar e apagar as de todos pede a permissão \"Mudar e apagar as de todos\"."

/**
 * Fixed height of the rich editor area, so the toolbar and chips below it keep their place.
 */
private val EDITOR_HEIGHT = 300.dp

/** Tag de teste da área do código. */
const val TEMPLATE_CODE_TAG = "template-code"

/**
 * Formulário de uma resposta pronta. `projectId == null` é a resposta
 * pessoal; `-2` é a geral da empresa; os demais, a de um projeto.
 */
@Composable
fun TemplateForm(
    vm: AdminViewModel,
    projectId: Long?,
    template: Template?,
    draftHtml: String?,
    onSelect: (Long?) -> Unit,
) {
    val runner = rememberFormRunner()
    // Keyed on template, so selecting another one recomputes it; a new template (null) gets the
    // empty string.
    val savedBody = remember(template) { template?.let(TemplateBody::html).orEmpty() }
    val title = remember(template) { mutableStateOf(template?.title.orEmpty()) }
    val categoryId = remember(template) { mutableStateOf(template?.categoryId) }
    // A draft takes priority over the saved body as the editor's first content.
    val editor = rememberTemplateEditor(vm, initialHtml = draftHtml ?: savedBody)
    // Returning here before the body state is built means that, without an editor, no form is
    // shown at all.
    if (editor == null) {
        InfoText("O editor de texto não está disponível aqui.")
        return
    }
    // Also keyed on editor, so a new editor instance gets fresh body state instead of one bound to
    // a disposed editor.
    val body = remember(template, editor) {
        TemplateBodyState(editor, initialHtml = draftHtml ?: savedBody, savedHtml = savedBody)
    }
    val flags = remember(template) { TemplateFlags(template) }
    // True only for the company group; it also hides the category choice and is passed to
    // saveTemplate.
    val company = projectId == COMPANY_TEMPLATES
    val editable = canEditTemplate(vm, template)
    // Collected as state so the dirty check below recomputes on each edit in the rich editor.
    val html by editor.html.collectAsState()
    // `isNewDraft` is set only for a new template that starts from a draft. An empty new form and any
    // saved template pass false.
    val bodyChanged = body.changed(html, isNewDraft = template == null && draftHtml != null)
    // Any single difference is enough: a saved title "Boleto" edited to "Boleto vencido" makes the
    // form dirty even with the body, flags and category unchanged.
    val dirty = bodyChanged || flags.changed ||
        title.value != (template?.title.orEmpty()) ||
        categoryId.value != template?.categoryId
    val save = {
        runner.run {
            saveTemplate(body, categoryId, title, flags, company, vm, template, projectId, onSelect)
        }
    }
    // Restores the saved values, not the draft: a form opened from draftHtml reloads savedBody,
    // which is empty for a new template.
    val discard = {
        title.value = template?.title.orEmpty()
        categoryId.value = template?.categoryId
        flags.reset()
        body.load(savedBody)
    }
    // Quando a edição vai para a barra, o rodapé próprio não aparece.
    val inBar = publishEdit(PendingEdit(dirty && editable, runner.busy, runner.error, false, save, discard))
    Column(
        verticalArrangement = Arrangement.spacedBy(Sections.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // After a delete, the selection is cleared with onSelect(null).
        TemplateHeader(vm, projectId, template, runner) { onSelect(null) }
        SectionCard(
            "Resposta",
            icon = FaGlyph.PenToSquare,
            subtitle = "O tema, a categoria e quando ela entra sozinha",
        ) {
            Field(
                "Título (o tema ou a pergunta, ex.: Boleto vencido)",
                title.value,
                { title.value = it },
            )
            // Company templates pass a null project, and CategoryChoice renders nothing on null,
            // so neither company nor personal templates get a category.
            CategoryChoice(vm, projectId.takeIf { !company }, categoryId.value) {
                categoryId.value = it
            }
            // Personal templates (null project) get the "all projects" option.
            TemplateFlagsEditor(flags, personal = projectId == null)
        }
        TextCard(template, body, editor, runner)
        // The footer is drawn only when the edit was not taken by the bar and the user may edit.
        if (!inBar && editable) FormFooter(runner, discard, save)
    }
}

@Composable
private fun TemplateHeader(
    vm: AdminViewModel,
    projectId: Long?,
    template: Template?,
    runner: FormRunner,
    onDeleted: () -> Unit,
) {
    val editable = canEditTemplate(vm, template)
    // A blank or missing title falls back to the "new template" heading.
    PageHeader(
        title = template?.title?.takeIf { it.isNotBlank() } ?: "Nova resposta pronta",
        subtitle = groupSubtitle(vm, projectId),
        icon = FaGlyph.MessageLines,
    ) {
        // Delete is offered only for a saved template that this user may edit.
        if (template != null && editable) DeleteTemplate(vm, template, runner, onDeleted)
    }
    if (!editable) InfoText(READ_ONLY_TEMPLATE)
}

@Composable
private fun FormFooter(runner: FormRunner, discard: () -> Unit, save: () -> Unit) {
    // The runner's last error is shown above the buttons until the runner clears it.
    runner.error?.let { ResultBanner(it, ok = false) }
    FormButtons(runner.busy, onSave = save, onCancel = discard)
}

/** Pode mudar e apagar a resposta: a nova, a própria com `templates_own`, ou qualquer uma com `templates_all`. */
fun canEditTemplate(vm: AdminViewModel, t: Template?): Boolean {
    // A new template is always editable.
    if (t == null) return true // nova: quem a cria é o dono
    val pid = t.projectId
    // For project templates, templates_all on that project is enough. With only templates_own,
    // createdBy must be set and equal the signed-in user's id: for example, createdBy 7 and user
    // id 9 gives false.
    if (pid != null) {
        if (vm.app.can(pid, "templates_all")) return true
        if (vm.app.can(pid, "templates_own") && t.createdBy != null) {
            if (vm.app.session.user?.id == t.createdBy) return true
        }
        return false
    }
    // Without a project, non-company templates are editable, and company ones only for a
    // superadmin.
    return !t.isCompany || vm.isSuperadmin
}

@Composable
private fun TextCard(
    template: Template?,
    body: TemplateBodyState,
    editor: DocumentEditor,
    runner: FormRunner,
) {
    SectionCard("Texto", icon = FaGlyph.AlignLeft, subtitle = "No e-mail, entra onde está o cursor") {
        // A saved template without bodyHtml is in the old format; its text reached the editor
        // through TemplateBody.html.
        if (template != null && template.bodyHtml == null) {
            InfoText("Resposta no formato antigo: ao salvar, ela passa a HTML.")
        }
        TemplateBodyEditor(body, editor, runner)
    }
}

private fun groupSubtitle(vm: AdminViewModel, projectId: Long?): String = when (projectId) {
    null -> "Pessoal"
    COMPANY_TEMPLATES -> "Geral da empresa: todos os projetos"
    else -> "Do projeto ${vm.projectName(projectId)}"
}

/** O corpo: o editor rico comum ou o código. */
@Composable
private fun TemplateBodyEditor(
    body: TemplateBodyState,
    editor: DocumentEditor,
    runner: FormRunner,
) {
    TextModeChoice(body, runner)
    // In code mode the source is edited as text through body.source; otherwise the shared rich
    // editor is shown.
    if (body.codeMode) {
        CodeEditor(
            value = body.source,
            onChange = { body.source = it },
            tag = TEMPLATE_CODE_TAG,
        )
        InfoText(
            "{= expressão } e {% bloco %} em JavaScript; fora deles, o texto é " +
                "HTML. Veja a Ajuda para tudo o que dá para usar.",
        )
    } else {
        TemplateEditor(editor)
    }
}

/** A escolha do modo do texto: o editor rico ou o código. */
@Composable
private fun TextModeChoice(
    body: TemplateBodyState,
    runner: FormRunner,
) {
    val openHelp = LocalOpenTemplateHelp.current
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // toText runs only when leaving code mode, so tapping the chip that is already selected
        // does nothing.
        FilterChip(
            selected = !body.codeMode,
            onClick = { if (body.codeMode) body.toText() },
            label = { Text("Editar") },
        )
        // The switch to code runs through the runner, so a failure shows as runner.error; it is a
        // no-op when already in code mode.
        FilterChip(
            selected = body.codeMode,
            onClick = {
                if (!body.codeMode) runner.run { switchToCode(body) }
            },
            label = { Text("Do código") },
        )
        // Sem a ação, não há botão de Ajuda.
        openHelp?.let { help ->
            TextButton(onClick = help) { Text("</>") }
        }
    }
}

@Composable
private fun DeleteTemplate(vm: AdminViewModel, template: Template, runner: FormRunner, onDeleted: () -> Unit) {
    // The dialog is shown only while this flag is true; the button only sets it.
    val confirming = remember { mutableStateOf(false) }
    TextButton(onClick = { confirming.value = true }) { Text("Apagar") }
    if (!confirming.value) return
    // onConfirm closes the dialog before deleting, and the message depends on whether the template
    // is personal (null projectId) or belongs to a project.
    ConfirmDialog(
        title = "Apagar a resposta \"${template.title}\"?",
        confirmLabel = "Apagar",
        onConfirm = {
            confirming.value = false
            runner.run { deleteTemplate(vm, template, onDeleted) }
        },
        onDismiss = { confirming.value = false },
        text = if (template.projectId == null) {
            "Ela sai das suas respostas pessoais, em todos os aparelhos."
        } else {
            "Ela sai da lista de todos os atendentes do projeto."
        },
    )
}

/**
 * O editor rico do formulário: o da plataforma ou, sem ele, o
 * `RichDocumentEditor`. `null` quando não há plataforma.
 */
@Composable
private fun rememberTemplateEditor(vm: AdminViewModel, initialHtml: String): DocumentEditor? {
    // A null platform makes TemplateForm show its unavailable notice.
    val platform = vm.platform ?: return null
    // The platform's own editor is preferred, with RichDocumentEditor as the fallback, and the
    // choice is kept for as long as the platform stays the same.
    val editor = remember(platform) {
        platform.documentEditor() ?: RichDocumentEditor(platform)
    }
    // The editor is disposed when it leaves composition or is replaced.
    DisposableEffect(editor) { onDispose { editor.dispose() } }
    // Keyed only on editor, so the HTML is loaded once per editor instance; later changes to
    // initialHtml do not reload it here.
    LaunchedEffect(editor) { editor.load(initialHtml) }
    return editor
}

/** O que a resposta precisa para ser salva: título, texto e código sem erro. */
internal fun checkTemplate(title: String, body: String) {
    // Checks run in order and the first failure throws: title, then visible text, then code. For
    // example, "<p> </p>" strips to blank and fails the second check with its message.
    require(title.isNotBlank()) { "Dê um título à resposta." }
    require(HtmlText.stripTags(body).isNotBlank()) { "Escreva o texto da resposta." }
    // Unlike the checks above, this throws IllegalStateException, with the code error appended to
    // the message.
    TemplateBody.codeError(body)?.let { error("Código com erro. $it") }
}

/** O texto da resposta no editor rico, com a barra de formatação e as variáveis. */
@Composable
private fun TemplateEditor(editor: DocumentEditor) {
    // Opened either by the toolbar's link button or by the editor's link key.
    val linking = remember { mutableStateOf(false) }
    Text("Texto da resposta", style = MaterialTheme.typography.labelLarge)
    Surface(
        shape = MaterialTheme.shapes.small,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The signature action is turned off here: hasSignature is false and onSignature does
            // nothing.
            FormatToolbar(
                target = editor,
                hasSignature = false,
                onLink = { linking.value = true },
                onSignature = {},
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // onKey returns true only for EditorKey.Link, marking that key as handled while it
            // opens the link dialog.
            editor.Content(
                Modifier.fillMaxWidth().height(EDITOR_HEIGHT)
                    .testTag(TEMPLATE_EDITOR_TAG),
                onKey = { key ->
                    (key == EditorKey.Link).also { if (it) linking.value = true }
                },
            ) { }
        }
    }
    // Tokens are escaped as HTML and inserted inline (block = false), then focus goes back to the
    // editor so typing can continue.
    VariableChips(TEMPLATE_HINTS, onInsert = { token ->
        editor.insertHtml(HtmlEscape.escape(token), block = false)
        editor.focus()
    })
    InfoText(
        "No e-mail, a resposta entra onde está o cursor; dá para inserir " +
            "várias em sequência e ajustar o texto.",
    )
    InfoText(
        "Sorteio: {tudo bom|tudo bem}. Código JavaScript: {= expressão } e " +
            "{% bloco com escreva(...) %}, com contato, usuario, mensagem, " +
            "projeto, agora e hora (docs/respostas-programadas.md).",
    )
    if (linking.value) {
        // Closing the dialog also gives focus back to the editor.
        LinkDialog(target = editor, onClose = {
            linking.value = false
            editor.focus()
        })
    }
}

/** Categoria da resposta, que precisa ser deste projeto. `null` sem categoria. */
@Composable
private fun CategoryChoice(
    vm: AdminViewModel,
    projectId: Long?,
    selected: Long?,
    onSelect: (Long?) -> Unit,
) {
    // Company and personal templates arrive here with a null project, so they get no choice at
    // all.
    if (projectId == null) return // sem projeto, não há categoria
    val categories by vm.app.inbox.categories.collectAsState()
    // Only this project's categories are shown, sorted by lowercase name, so "boleto" comes before
    // "Cobrança".
    val mine = categories
        .filter { it.projectId == projectId }
        .sortedBy { it.name.lowercase() }
    Text("Categoria", style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // "Nenhuma" is selected when no category is set, and choosing it sets null.
        FilterChip(
            selected = selected == null,
            onClick = { onSelect(null) },
            label = { Text("Nenhuma") },
        )
        mine.forEach { category ->
            FilterChip(
                selected = selected == category.id,
                onClick = { onSelect(category.id) },
                label = { Text(category.name) },
            )
        }
    }
}
