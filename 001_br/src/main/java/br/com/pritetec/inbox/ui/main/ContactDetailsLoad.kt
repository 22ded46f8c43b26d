package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.ContactDetails
import br.com.pritetec.inbox.api.ErrorMessages

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Estado do diálogo de contato: detalhes, erro e carregamento. `version` sobe a
// cada refresh.
class ContactDetailsLoad(
    initial: ContactDetails?,
) {
    var details by mutableStateOf(initial)
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var version by mutableIntStateOf(0)
        private set

    fun refresh() {
        version++
    }

    // Carrega pela `action`; no sucesso guarda no cache de contatos do app, na
    // falha mostra o erro.
    fun run(
        scope: CoroutineScope,
        vm: MainViewModel,
        threadId: Long,
        action: suspend (ApiClient) -> ContactDetails,
    ) {
        scope.launch {
            busy = true
            // `runCatching` keeps the exception inside, so `busy` is reset after success and after
            // failure alike.
            runCatching { action(vm.app.api) }
                .onSuccess {
                    details = it
                    // A success clears an earlier error. A failure keeps the previous details
                    // shown.
                    error = null
                    // The cache is keyed by the thread id, not by the contact.
                    vm.app.contactDetails.put(threadId, it)
                }.onFailure {
                    error = ErrorMessages.forReading(it)
                }
            busy = false
        }
    }
}
