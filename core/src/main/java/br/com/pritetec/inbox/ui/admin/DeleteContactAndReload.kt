package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableIntState
import br.com.pritetec.inbox.api.AgendaContact
import br.com.pritetec.inbox.api.deleteContact

/** Apaga um contato da agenda e incrementa o contador de recarga, para a lista voltar a carregar. */
internal suspend fun deleteContactAndReload(vm: AdminViewModel, c: AgendaContact, reload: MutableIntState) {
    vm.app.api.deleteContact(c.id)
    // Runs only after the delete returns, so a failed delete triggers no reload.
    reload.intValue++
}
