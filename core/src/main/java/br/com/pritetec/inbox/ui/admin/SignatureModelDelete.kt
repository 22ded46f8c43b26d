package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.SignatureModel

/** Delete the selected signature model, then clear the selection. */
internal suspend fun signatureModelDelete(
    vm: AdminViewModel,
    model: SignatureModel,
    onSelect: (Long?) -> Unit,
) {
    vm.signatureModels.delete(model.id)
    // The selection is cleared only if the delete returns; a thrown failure keeps it.
    onSelect(null)
}
