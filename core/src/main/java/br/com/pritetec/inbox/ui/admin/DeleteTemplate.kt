package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.Template

/** Apaga [template] e, depois de apagado, chama [onDeleted]. */
suspend fun deleteTemplate(
    vm: AdminViewModel,
    template: Template,
    onDeleted: () -> Unit,
) {
    // A delete that throws ends here, so onDeleted never runs.
    vm.templates.delete(template.id)
    onDeleted()
}
