package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AgendaContact
import br.com.pritetec.inbox.api.ContactPatch
import br.com.pritetec.inbox.api.updateContact

/** Salva as alterações de um contato (campos sem espaços nas pontas) e fecha o modal sinalizando
 *  sucesso. Erro propaga como exceção, sem fechar o modal. */
internal suspend fun saveContactEdit(
    vm: AdminViewModel,
    c: AgendaContact,
    onClose: (Boolean) -> Unit,
    email: MutableState<String>,
    name: MutableState<String>,
    note: MutableState<String>,
) {
    // Trimmed copies are sent; the edit fields themselves keep any surrounding spaces.
    vm.app.api.updateContact(
        id = c.id,
        patch = ContactPatch(
            email = email.value.trim(),
            name = name.value.trim(),
            note = note.value.trim(),
        ),
    )
    // Reached only when the update returns without throwing, so a failure keeps the modal open.
    onClose(true)
}
