package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.ListOrder
import br.com.pritetec.inbox.api.ServerSearchInput
import br.com.pritetec.inbox.api.loadOlder
import br.com.pritetec.inbox.api.loadThreadHistory
import br.com.pritetec.inbox.api.searchServer
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.app.launchCatching

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Buscas ao servidor: mensagens mais antigas de uma pasta, a pesquisa aberta na tela e o
 *  histórico de uma conversa. */
class HistoryActions(private val vm: MainViewModel) {

    private val app: AppController get() = vm.app

    // Faixas de progresso: uma para a lista, outra para a conversa aberta.
    private val _list = MutableStateFlow<ServerFetch?>(null)
    private val _thread = MutableStateFlow<ServerFetch?>(null)
    val list: StateFlow<ServerFetch?> = _list.asStateFlow()
    val thread: StateFlow<ServerFetch?> = _thread.asStateFlow()

    /** As pastas que o servidor já não tem mais nada, para esta sessão. */
    private val doneFolders = mutableSetOf<Long>()

    /**
     * The job of the running list fetch, either loadOlder or searchServer.
     */
    private var listJob: Job? = null

    /** Identifica a lista em que uma busca ao servidor foi iniciada: a chave do filtro mais o
     *  título da seleção. */
    fun listKey(s: ListState = vm.list.value): String = vm.lists.filter().cacheKey + "|" + s.selection.title

    /** Se a lista aberta pode buscar no servidor mensagens mais antigas. */
    fun canLoadOlder(s: ListState): Boolean {
        val folder = s.selection as? Selection.Folder ?: return false
        // Allowed only on a plain folder view: local pages exhausted (no nextCursor), no error, no
        // filter, newest first, and the server not already known to be empty for this folder.
        return s.nextCursor == null && !s.loading && s.error == null
            && s.query.isBlank() && !s.unreadOnly && s.labelId == null
            && s.order == ListOrder.newest
            && folder.folderId !in doneFolders
    }

    /** A pasta já chegou à mensagem mais antiga do servidor. */
    fun atStart(s: ListState): Boolean {
        val folder = s.selection as? Selection.Folder ?: return false
        // Both must hold: the server reported nothing more, and there are no local pages left to
        // show.
        return folder.folderId in doneFolders && s.nextCursor == null
    }

    /** Busca, no servidor, mensagens mais antigas que as que a pasta tem. */
    fun loadOlder() {
        val s = vm.list.value
        // listJob is shared with searchServer, so only one server fetch runs for the list at a
        // time. A second call is ignored rather than queued.
        if (!canLoadOlder(s) || listJob?.isActive == true) return
        val folderId = (s.selection as Selection.Folder).folderId
        val key = listKey(s)
        _list.value = ServerFetch(key, "Buscando mensagens mais antigas no servidor…", true)
        listJob = app.scope.launchCatching(onError = { e -> failed(key, "Não deu para trazer as mais antigas: ", e) }) {
            val r = app.api.loadOlder(folderId = folderId)
            // O servidor já não tem mais nada a entregar: não adianta tentar de novo.
            if (!r.hasMore) doneFolders.add(folderId)
            // On success the banner is cleared. searchServer instead leaves its result text
            // showing.
            _list.value = null
            // listKey() is read again after the request returns. If the user has moved to another
            // list since then, the key no longer matches and the list is left alone. It only
            // continues when something was actually imported.
            if (listKey() == key && r.imported > 0) vm.lists.continueAfterLast()
        }
    }

    /** Manda ao servidor a pesquisa aberta na tela. */
    fun searchServer() {
        val s = vm.list.value
        val input = searchInput(s) ?: return
        if (listJob?.isActive == true) return
        val key = listKey(s)
        val who = input.address
        _list.value = ServerFetch(
            key,
            if (who != null) "Buscando conversas antigas com $who no servidor…"
            else "Procurando nas mensagens antigas do servidor…",
            true,
        )
        listJob = app.scope.launchCatching(onError = { e -> failed(key, "Não deu para buscar no servidor: ", e) }) {
            val r = app.api.searchServer(input)
            val text = if (r.imported > 0) {
                "${r.imported} " + (if (r.imported == 1) "mensagem antiga trazida" else "mensagens antigas trazidas") + " do servidor"
            } else if (who != null) {
                "Nenhuma conversa antiga a mais com $who no servidor"
            } else {
                "Nada a mais nas mensagens antigas do servidor"
            }
            _list.value = ServerFetch(key, text, more = r.more)
            if (listKey() == key && r.imported > 0) vm.lists.reload(true)
        }
    }

    /** Se a lista aberta é uma pesquisa que dá para mandar ao servidor. */
    fun isSearch(s: ListState): Boolean = searchInput(s) != null

    private fun searchInput(s: ListState): ServerSearchInput? {
        // Com um endereço, o texto da pesquisa não entra.
        val address = (s.selection as? Selection.Search)?.address
        // A blank query becomes null, and so does any query once an address is set.
        val query = s.query.trim().ifEmpty { null }?.takeIf { address == null }
        // With neither a text nor an address, there is nothing to send, and isSearch is false.
        if (address == null && query == null) return null
        return when (val sel = s.selection) {
            is Selection.Folder -> ServerSearchInput(query, folderId = sel.folderId)
            is Selection.Search -> ServerSearchInput(query, address, sel.projectId, sel.accountId)
            is Selection.View -> ServerSearchInput(query)
        }
    }

    /** O atalho "ver conversas com este remetente".
     *
     *  `everywhere` procura em todas as caixas em vez de só no escopo da conversa aberta. */
    fun conversationsWith(email: String, everywhere: Boolean = false) {
        // The address is normalized so that case and surrounding spaces don't change the search.
        val address = email.trim().lowercase()
        if (address.isEmpty()) return
        val scope = if (everywhere) null else readerScope()
        // With everywhere set, or no scope found, the search covers every box (no project, no
        // account).
        val where = scope ?: Selection.Search(null, null, "todas as caixas")
        vm.selectTab(null)
        vm.tools.select(null)
        vm.lists.searchEverywhere(query = "", where = where.copy(address = address))
        // This must come after searchEverywhere, because searchServer builds its input from the
        // current list state.
        searchServer()
    }

    /** O escopo da conversa aberta: o projeto da conta dela, ou a própria conta. Sem conversa
     *  aberta, vale [projectScope]. */
    private fun readerScope(): Selection.Search? {
        val t = vm.reader.value.detail?.thread ?: return projectScope(vm)
        // The thread's account is not in the list, so the caller falls back to all boxes.
        val account = app.accounts.value.firstOrNull { it.id == t.accountId } ?: return null
        val project = account.projectId?.let { id -> app.inbox.projects.value.firstOrNull { it.id == id } }
        return if (project != null) {
            Selection.Search(project.id, null, project.name)
        } else {
            // O nome que a pessoa deu à conta, se houver; senão o endereço.
            Selection.Search(
                null,
                account.id,
                account.displayName?.takeIf { it.isNotBlank() } ?: account.email,
            )
        }
    }

    /** Busca no servidor as mensagens antigas de uma conversa. */
    fun loadThreadHistory(threadId: Long) {
        // A mesma conversa não abre dois pedidos.
        val inProgress = _thread.value
        // Only a running fetch for the same thread blocks. A finished or failed one can be started
        // again.
        if (inProgress?.key == threadId.toString() && inProgress.running) return
        val key = threadId.toString()
        _thread.value = ServerFetch(key, "Buscando mensagens antigas desta conversa…", true)
        app.scope.launchCatching(onError = { e ->
            _thread.value = ServerFetch(key, "Não deu para buscar o histórico: ${ErrorMessages.forReading(e)}", failed = true)
        }) {
            val r = app.api.loadThreadHistory(threadId)
            _thread.value = ServerFetch(
                key,
                when {
                    r.imported == 0 && r.complete -> "A conversa já está completa"
                    r.imported == 0 -> "Nenhuma mensagem antiga desta conversa achada no servidor"
                    else -> "${r.imported} " + (if (r.imported == 1) "mensagem antiga trazida" else "mensagens antigas trazidas")
                },
            )
            // Só recarrega se a conversa ainda estiver aberta.
            if (r.imported > 0 && vm.reader.value.threadId == threadId) {
                vm.readerModel.load(threadId)
            }
        }
    }

    /** Fecha a faixa de uma conversa. Não mexe na de uma lista. */
    fun dismissThread() {
        _thread.value = null
    }

    /**
     * This only writes the list banner. The thread banner has its own error handling.
     */
    private fun failed(key: String, prefix: String, e: Exception) {
        _list.value = ServerFetch(key, prefix + ErrorMessages.forReading(e), failed = true)
    }
}
