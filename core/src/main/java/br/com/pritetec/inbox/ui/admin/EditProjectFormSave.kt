/*
 * Saves an edited project: builds a patch, validates, sends it, reloads, then sets the saved flag.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

internal suspend fun saveEditedProject(
    form: ProjectForm,
    look: LookForm?,
    vm: AdminViewModel,
    saved: MutableState<Boolean>,
) {
    val patch = form.patch().copy(look = look?.patchIfChanged())
    form.validate()
    vm.repo.patchProject(form.p.id, patch)
    // Reached only if patchProject returns.
    form.token = ""
    vm.reloadAll()
    saved.value = true
}
