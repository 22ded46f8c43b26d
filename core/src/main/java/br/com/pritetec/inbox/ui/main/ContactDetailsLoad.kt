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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import br.com.pritetec.inbox.api.DataNodes
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.SectionCard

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

/**
 * Loads the merged contact details for one thread: primed from memory, then
 * revalidated in the background with the last data kept on screen.
 */
@Composable
internal fun rememberContactDetails(vm: MainViewModel, threadId: Long): ContactDetailsLoad {
    // Keyed on threadId so each thread gets fresh state, primed from the in-memory cache so cached
    // details show at once instead of the loading text.
    val load = remember(threadId) { ContactDetailsLoad(initial = vm.app.contactDetails.peek(threadId)) }
    // Re-runs whenever version changes. Version 0 allows a cached reply, and any later version
    // forces a refetch from the project.
    LaunchedEffect(threadId, load.version) {
        load.busy = true
        runCatching { vm.app.contactDetails.get(threadId, force = load.version > 0) }
            .onSuccess {
                load.details = it
                load.error = null
            }
            .onFailure { load.error = ErrorMessages.forReading(it) }
        // Cleared after both success and failure, which re-enables the refresh action.
        load.busy = false
    }
    return load
}

/**
 * The contact's Project-tab section: every value the project holds about this
 * contact, rendered generically from the reply shape.
 */
@Composable
internal fun ProjectContactDetails(vm: MainViewModel, threadId: Long) {
    val load = rememberContactDetails(vm, threadId)
    val d = load.details
    val extra = d?.contact?.extra.orEmpty()
    val nodes = extra.mapNotNull { DataNodes.of(it) }   // null -> don't show

    SectionCard(
        title = "No projeto",
        icon = FaGlyph.Building,
        sub = "Dados que o projeto guarda deste contato",
        withSeparator = true,
        actions = {
            IconAction(
                FaGlyph.ArrowsRotate,
                if (load.busy) "Atualizando…" else "Atualizar do projeto",
                onClick = { if (!load.busy) load.refresh() },
            )
        },
    ) {
        load.error?.let { ErrorText(it) }
        // Null only while nothing was cached and no fetch has succeeded yet. An error can show
        // above this text.
        if (d == null) {
            InfoText("Buscando os dados no projeto…")
        } else {
            d.notice?.let { InfoText(it) }
            if (nodes.isEmpty()) {
                InfoText("O projeto não mandou outros dados deste contato.")
            } else {
                DataNodeList(nodes, false)
            }
            d.user?.let { u ->
                // The user has its own tab: this section only points at it.
                InfoText(
                    "Usuário do projeto: ${u.title}${if (d.probableUser) " (provável)" else ""}. " +
                        "Veja a aba Usuário.",
                )
            }
        }
    }
}
