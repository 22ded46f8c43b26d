package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AdminCategory
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.deleteCategory
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Saves the form's category; a new category reports its id through [onDone],
 * an edited one marks the form as saved.
 */
private suspend fun saveCategoryForm(
    listsUnknown: Boolean,
    vm: AdminViewModel,
    projectId: Long,
    c: AdminCategory?,
    onDone: (Long) -> Unit,
    name: MutableState<String>,
    slug: MutableState<String>,
    description: MutableState<String>,
    aiHint: MutableState<String>,
    formValues: MutableState<String>,
    keywords: MutableState<String>,
    listsTouched: MutableState<Boolean>,
    saved: MutableState<Boolean>,
) {
    val f = CategoryFields(
        name.value,
        slug.value,
        description.value,
        aiHint.value,
        formValues.value,
        keywords.value,
        // Só reenvia as listas se o usuário mexeu nelas ou se já eram conhecidas.
        listsTouched.value || !listsUnknown,
    )
    val id = saveCategory(vm, projectId, c, f)
    // A null c means a new category, so only that path reports the id; an edit sets saved instead.
    if (c == null) onDone(id) else saved.value = true
}

/**
 * Deletes a category on the server, then reloads the admin data and the app's
 * structure. A 404/405 means the server can't delete categories yet; report it
 * as "atualize o servidor" instead of the raw status.
 */
internal suspend fun removeCategory(vm: AdminViewModel, c: AdminCategory, onDeleted: () -> Unit) = withContext(NonCancellable) {
    // The live reload that the deletion triggers drops the form that started this, so the flow
    // runs to its end regardless.
    try {
        vm.app.api.deleteCategory(c.id)
    } catch (e: ApiException) {
        // The replacement keeps the original status and code, so callers can still tell the cases
        // apart; every other status is rethrown unchanged.
        if (e.status == 404 || e.status == 405)
            throw ApiException(
                e.status,
                e.code,
                "O servidor ainda não exclui categorias; atualize o servidor.",
            )
        else throw e
    }
    // These three steps run only after the delete succeeds; any exception above skips all of them.
    vm.reloadAll()
    vm.app.refreshStructure()
    onDeleted()
}
