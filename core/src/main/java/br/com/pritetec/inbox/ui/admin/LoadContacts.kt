package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AgendaContact
import br.com.pritetec.inbox.api.contacts

/** Carrega a agenda de contatos e substitui a lista exibida. Erros propagam como exceção. */
internal suspend fun loadContacts(vm: AdminViewModel, list: MutableState<List<AgendaContact>>) {
    // If the call throws, the assignment never runs and the previous list stays.
    list.value = vm.app.api.contacts()
}
