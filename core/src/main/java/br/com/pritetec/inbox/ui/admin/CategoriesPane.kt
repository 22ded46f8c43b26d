/*
 * Admin pane for one project's categories: a filtered, sorted list on the left and a detail area
 * that shows an empty state, help, a create form or an edit form. The selection is a single Long?
 * shared by real category ids and two negative sentinels, and the detail `when` checks the
 * sentinels before looking the id up in the list. CategoryForm keeps its editable text in state
 * keyed on the category and passes a CategoryFields snapshot to saveCategory. saveCategory either
 * creates or partially patches through the view model's repo, records the result, reloads, and
 * returns the id to select. Deleting asks for confirmation, removes the category, forgets its id
 * and only then clears the selection.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.agentui.agentField
import br.com.pritetec.inbox.api.AdminCategory
import br.com.pritetec.inbox.api.CategoryCreateRequest
import br.com.pritetec.inbox.api.CategoryPatch
import br.com.pritetec.inbox.data.AdminSuggestions
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.EmptyState
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.FaIconSize
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ListHeading
import br.com.pritetec.inbox.ui.components.MasterDetail
import br.com.pritetec.inbox.ui.components.NavItem
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ScrollArea
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/**
 * Selection sentinel for the create form; it works only while no real category id equals -1.
 */
private const val NEW_CATEGORY = -1L

/**
 * Selection sentinel for the help page; it must differ from NEW_CATEGORY and from every real id.
 */
private const val HELP = -2L

@Composable
fun CategoriesPane(vm: AdminViewModel) {
    val st by vm.state.collectAsState()
    // Seletor de projeto próprio deste painel; sem escolha, vale o primeiro projeto.
    var pickedProject by remember { mutableStateOf<Long?>(null) }
    // Example: with nothing picked and projects [7, 9], projectId is 7. With no projects it is
    // null, and the list shows the notice instead of the controls.
    val projectId = pickedProject ?: st.projects.firstOrNull()?.id
    // Keyed on projectId, so switching project resets the selection to null instead of keeping a
    // category id from the previous project.
    var sel by remember(projectId) { mutableStateOf<Long?>(null) }
    // Sorting on the lowercased name ignores case, so "beta" sorts between "Alpha" and "Zeta".
    val cats = st.categories.filter { it.projectId == projectId }.sortedBy { it.name.lowercase() }
    MasterDetail(
        sel,
        {
            // Passes null instead of the count when the user administers no project.
            ListHeading("Categorias", cats.takeIf { st.projects.isNotEmpty() }?.size)
            if (st.projects.isEmpty()) {
                InfoText("Categorias são do projeto: você precisa ser admin de algum projeto.")
            } else {
                // Picking a project changes projectId, and through the remember key on sel that
                // also clears the selection.
                ProjectSelector(vm, projectId, { pickedProject = it })
                FilledTonalButton(
                    onClick = { sel = NEW_CATEGORY },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                ) {
                    FaIcon(FaGlyph.Plus, null, size = FaIconSize.inline)
                    Spacer(Modifier.width(6.dp))
                    Text("Nova categoria")
                }
                HelpButton { sel = HELP }
                // weight(1f) gives the scroll area whatever height the fixed controls above it
                // leave free.
                ScrollArea(Modifier.weight(1f)) {
                    if (cats.isEmpty()) InfoText("Nenhuma categoria neste projeto.", Modifier.padding(12.dp))
                    for (c in cats) NavItem(c.name, sel == c.id, { sel = c.id }, FaGlyph.Tag, c.slug)
                }
            }
        },
    ) {
        // A local copy of the delegated var, so every branch below compares the same value.
        val s = sel
        when {
            s == null -> EmptyState(
                FaGlyph.Tag, "Categorias",
                "Separam os e-mails por assunto e escolhem as respostas prontas que aparecem primeiro."
            ) {
                HelpButton { sel = HELP }
            }
            s == HELP -> OrganizeHelp { sel = null }
            // Nothing renders here if projectId is null.
            s == NEW_CATEGORY -> projectId?.let { CategoryForm(vm, it, null) { id -> sel = id } }
            else -> cats.firstOrNull { it.id == s }?.let {
                // onDone receives the saved id, which keeps the category selected, or null, which
                // returns to the empty state.
                CategoryForm(vm, it.projectId, it) { id -> sel = id }
            }
        }
    }
}

@Composable
private fun CategoryForm(vm: AdminViewModel, projectId: Long, c: AdminCategory?, onDone: (Long?) -> Unit) {
    val runner = rememberFormRunner()
    // Every field is keyed on c, so passing a different category object re-initialises the whole
    // form from it.
    var name by remember(c) { mutableStateOf(c?.name ?: "") }
    var slug by remember(c) { mutableStateOf(c?.slug ?: "") }
    var slugTouched by remember(c) { mutableStateOf(false) } // só ao criar: depois de editar o slug, o nome não o recalcula
    var description by remember(c) { mutableStateOf(c?.description ?: "") }
    var aiHint by remember(c) { mutableStateOf(c?.aiHint ?: "") }
    // Lists are edited as comma-separated text. A null list shows as an empty field, just like an
    // empty list.
    var formValues by remember(c) { mutableStateOf((c?.formValues ?: emptyList()).joinToString(", ")) }
    var keywords by remember(c) { mutableStateOf((c?.keywords ?: emptyList()).joinToString(", ")) }
    var listsTouched by remember(c) { mutableStateOf(false) } // listas desconhecidas só vão depois de editadas
    // True only when editing a category whose data lacks at least one of the two lists. In that
    // case blank fields must not be sent, or they would wipe the stored lists.
    val listsUnknown = c != null && (c.formValues == null || c.keywords == null)
    var saved by remember(c) { mutableStateOf(false) }
    val save = {
        runner.run {
            saveCategory(
                vm, projectId, c,
                CategoryFields(name, slug, description, aiHint, formValues, keywords, !listsUnknown || listsTouched),
            ).let(onDone)
            // Set after saveCategory returns and onDone has run. Any later edit sets it back to
            // false.
            saved = true
        }
    }
    // For a new category, a non-blank name is enough. For an edit, the slug is not compared
    // because it cannot be changed. A list edit counts as dirty even if the text was typed back to
    // its original value.
    val dirty = if (c == null) name.isNotBlank() else c.categoryChanged(name, description, aiHint) || listsTouched
    Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
        // onDone(null) after deletion clears the selection.
        CategoryHeader(vm, projectId, c) { onDone(null) }

        SectionCard("Categoria", glyph = FaGlyph.Tag, description = "Nome, identificador e para que serve") {
            Field(
                "Nome", name,
                { name = it; saved = false; if (c == null && !slugTouched) slug = AdminSuggestions.slugify(it) },
                modifier = Modifier.fillMaxWidth().agentField(
                    "nome", "Nome", name,
                    { name = it; saved = false; if (c == null && !slugTouched) slug = AdminSuggestions.slugify(it) }
                )
            )
            Field(
                "Slug", slug, { slug = it.lowercase(); slugTouched = true },
                enabled = c == null,
            )
            Field(
                "Descrição", description, { description = it; saved = false },
                modifier = Modifier.fillMaxWidth().agentField(
                    "descricao", "Descrição", description,
                    { description = it; saved = false }
                )
            )
        }

        SectionCard(
            "Classificação automática",
            glyph = FaGlyph.Filter,
            description = "Como o e-mail cai nesta categoria sozinho",
        ) {
            Field(
                "Valores do formulário (separados por vírgula)", formValues,
                { formValues = it; listsTouched = true; saved = false },
                modifier = Modifier.fillMaxWidth().agentField(
                    "valores_formulario", "Valores do formulário", formValues,
                    { formValues = it; listsTouched = true; saved = false }
                ),
                singleLine = false,
            )
            InfoText("O valor que o formulário do site manda no cabeçalho X-WesInbox-Category (kit laravel-wes-inbox) e que cai nesta categoria.")
            Field(
                "Palavras-chave (separadas por vírgula)", keywords,
                { keywords = it; listsTouched = true; saved = false },
                modifier = Modifier.fillMaxWidth().agentField(
                    "palavras_chave", "Palavras-chave", keywords,
                    { keywords = it; listsTouched = true; saved = false }
                ),
                singleLine = false,
            )
            // This notice disappears after the first edit to either list.
            if (listsUnknown && !listsTouched) {
                InfoText("O servidor não devolve as listas atuais desta categoria. Deixe em branco para mantê-las; o que você digitar substitui as duas listas.")
            }
        }

        SectionCard(
            "Orientação para a IA",
            glyph = FaGlyph.Sparkles,
            description = "Vai no pedido de resposta das conversas desta categoria",
        ) {
            Field(
                "Orientação", aiHint, { aiHint = it; saved = false },
                modifier = Modifier.fillMaxWidth().agentField(
                    "orientacao_ia", "Orientação para a IA", aiHint,
                    { aiHint = it; saved = false }
                ),
                singleLine = false,
            )
            InfoText("Ex.: \"Sempre pedir o número do pedido\", \"Não prometer prazo de reembolso\". Até 5.000 caracteres.")
        }

        SaveActions(
            PendingEdit(
                dirty = dirty,
                busy = runner.busy,
                error = runner.error,
                saved = saved,
                save = save,
                cancel = { onDone(null) },
                saveLabel = if (c == null) "Criar categoria" else "Salvar",
            ),
            saved,
        )
    }
}

/** Lógica de salvar (criar/editar) da categoria, fora do composable. */
internal suspend fun saveCategory(
    vm: AdminViewModel,
    projectId: Long,
    c: AdminCategory?,
    f: CategoryFields,
): Long =
    (if (c == null) {
        // On create, text is trimmed, a blank description or hint becomes null, and lists are
        // split with splitList. On edit, a trimmed field equal to the stored value is left null;
        // for example, " Vendas " against the name "Vendas" is not sent. Either way, the returned
        // category is remembered and everything reloaded before its id is returned.
        vm.repo.createCategory(
            CategoryCreateRequest(
                projectId = projectId,
                name = f.name.trim(),
                slug = f.slug.trim(),
                description = f.description.trim().ifEmpty { null },
                formValues = AdminSuggestions.splitList(f.formValues),
                keywords = AdminSuggestions.splitList(f.keywords),
                aiHint = f.aiHint.trim().ifEmpty { null },
            ),
        )
    } else {
        // PATCH parcial: só os campos que mudaram; texto vazio vai como "". As listas só vão com sendLists.
        vm.repo.patchCategory(
            c.id,
            CategoryPatch(
                name = f.name.trim().takeIf { it != c.name },
                description = f.description.trim().takeIf { it != (c.description ?: "") },
                aiHint = f.aiHint.trim().takeIf { it != (c.aiHint ?: "") },
                formValues = AdminSuggestions.splitList(f.formValues).takeIf { f.sendLists },
                keywords = AdminSuggestions.splitList(f.keywords).takeIf { f.sendLists },
            ),
        )
    }).also { vm.rememberCategory(it); vm.reloadAll() }.id

/**
 * Uses the same trimmed comparisons as the patch, treating a null stored value as "". So dirty is
 * true exactly when the patch would carry a name, description or hint.
 */
private fun AdminCategory.categoryChanged(name: String, description: String, aiHint: String): Boolean =
    name.trim() != this.name ||
        description.trim() != (this.description ?: "") ||
        aiHint.trim() != (this.aiHint ?: "")

/** Cabeçalho identificando a categoria, com o botão Excluir no canto. */
@Composable
private fun CategoryHeader(vm: AdminViewModel, projectId: Long, c: AdminCategory?, onDeleted: () -> Unit) {
    PageHeader(
        c?.name ?: "Nova categoria",
        "Categoria de ${vm.projectName(projectId)}",
        FaGlyph.Tag,
    ) {
        // Only existing categories get a delete button.
        if (c != null) DeleteCategoryButton(vm, c, onDeleted)
    }
}

/** Excluir categoria. As conversas que a usavam ficam "Sem categoria". */
@Composable
private fun DeleteCategoryButton(vm: AdminViewModel, c: AdminCategory, onDeleted: () -> Unit) {
    // A runner separate from the form's, so delete failures show under this button and not in the
    // save area.
    val runner = rememberFormRunner()
    var sure by remember { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.End) {
        // Disabled while the runner is busy, so a second delete cannot be started while one is in
        // flight.
        TextButton(
            onClick = { sure = true },
            enabled = !runner.busy,
        ) { Text("Excluir") }
        runner.error?.let { ErrorText(it) }
    }
    if (sure) {
        ConfirmDialog(
            "Excluir a categoria “${c.name}”?",
            "Excluir",
            {
                // The dialog closes before the deletion starts, so it is not shown while the
                // request runs.
                sure = false
                runner.run {
                    // removeCategory deletes and reloads the lists. The category is forgotten
                    // before `onDeleted` clears the selection, so the pane never looks up the
                    // deleted id in stale data.
                    removeCategory(vm, c) {
                        vm.forgetCategory(c.id)
                        onDeleted()
                    }
                }
            },
            { sure = false },
            "As conversas desta categoria ficam “Sem categoria”. Os e-mails do formulário com o valor " +
                "“${c.slug}” passam a chegar sem categoria. Não dá para desfazer.",
            destructive = true,
        )
    }
}
