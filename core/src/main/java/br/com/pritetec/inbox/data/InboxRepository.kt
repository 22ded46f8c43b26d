package br.com.pritetec.inbox.data

import app.cash.sqldelight.db.QueryResult
import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.BulkResult
import br.com.pritetec.inbox.api.Category
import br.com.pritetec.inbox.api.Folder
import br.com.pritetec.inbox.api.Page
import br.com.pritetec.inbox.api.Project
import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.api.ThreadAction
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.ThreadPatch
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.apiJson
import br.com.pritetec.inbox.api.bulkThreads
import br.com.pritetec.inbox.db.LocalCacheQueries
import br.com.pritetec.inbox.db.LocalDatabase
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Dados da caixa. Cache local (SQLDelight) é a fonte imediata do UI;
 * a rede atualiza por cima.
 */
class InboxRepository(
    private val db: LocalDatabase,
    private val api: ApiClient,
) {
    /**
     * Flows start from the disk cache so the UI has data before any network call.
     */
    private val _accounts = MutableStateFlow(readList("accounts", Account.serializer()))
    val accounts: StateFlow<List<Account>> = _accounts.asStateFlow()
    private val _projects = MutableStateFlow(readList("projects", Project.serializer()))
    val projects: StateFlow<List<Project>> = _projects.asStateFlow()
    private val _categories = MutableStateFlow(readList("categories", Category.serializer()))
    val categories: StateFlow<List<Category>> = _categories.asStateFlow()
    private val _templates = MutableStateFlow(readList("templates", Template.serializer()))
    val templates: StateFlow<List<Template>> = _templates.asStateFlow()

    // Gerações "último a armar vence" por recurso: produtores (refresh e
    // predição local) podem sobrepor-se via os awaits de fetch e escrever
    // em ordens trocadas; cada um marca o que vai buscar (ou prediz) e só
    // escreve se ainda for o mais novo ao voltar.
    private val accountsOrder = LatestWins()
    private val projectsOrder = LatestWins()
    private val categoriesOrder = LatestWins()
    private val templatesOrder = LatestWins()

    private val _accountsLoaded = MutableStateFlow(false)

    /** Primeira resposta da rede chegou. */
    val accountsLoaded: StateFlow<Boolean> = _accountsLoaded.asStateFlow()

    val cache = ThreadCache(db)

    // --- Cache de listas ---

    private val q: LocalCacheQueries get() = db.localCacheQueries

    /**
     * A missing row or a payload that no longer decodes yields an empty list instead of throwing
     * during construction.
     */
    private fun <T> readList(kind: String, ser: KSerializer<T>): List<T> =
        q.listGet(kind).executeAsOneOrNull()?.let {
            runCatching { apiJson.decodeFromString(ListSerializer(ser), it) }.getOrNull()
        } ?: emptyList()

    private fun <T> writeList(kind: String, ser: KSerializer<T>, items: List<T>): QueryResult<Long> =
        q.listPut(kind, apiJson.encodeToString(ListSerializer(ser), items), nowMs())

    // --- Atualização em rede ---

    /** Atualiza contas. Lança em falha. */
    suspend fun refreshAccounts() {
        // getOrThrow rethrows only a fetch failure; a response dropped by the ticket is not
        // reported as an error.
        fetchInOrder(accountsOrder, api::accounts, ::storeAccounts).getOrThrow()
    }

    /**
     * Atualiza contas / projetos / categorias / respostas prontas
     * (failure-tolerant). Retorna as falhas por recurso.
     */
    suspend fun refreshStructure(): List<Pair<String, Throwable>> = coroutineScope {
        // CADA recurso tem a SUA geração e os fetches correm em paralelo.
        // "Último a armar vence" por recurso: a trava serializa as
        // escritas, o ticket desarma as velhas (`LatestWins`).
        val a = async { fetchInOrder(accountsOrder, api::accounts, ::storeAccounts) }
        val p = async { fetchInOrder(projectsOrder, api::projects) {
            writeList("projects", Project.serializer(), it)
            _projects.value = it
        } }
        val c = async { fetchInOrder(categoriesOrder, api::categories) {
            writeList("categories", Category.serializer(), it)
            _categories.value = it
        } }
        val t = async { fetchInOrder(templatesOrder, api::templates) {
            writeList("templates", Template.serializer(), it)
            _templates.value = it
        } }
        buildList {
            // Awaited in a fixed order, so failures are listed as contas, projetos, categorias,
            // respostas prontas whatever order the fetches finish in.
            a.await().exceptionOrNull()?.let { add("contas" to it) }
            p.await().exceptionOrNull()?.let { add("projetos" to it) }
            c.await().exceptionOrNull()?.let { add("categorias" to it) }
            t.await().exceptionOrNull()?.let { add("respostas prontas" to it) }
        }
    }

    /** Persiste + publica a lista de contas e marca a primeira resposta. */
    private fun storeAccounts(list: List<Account>) {
        writeList("accounts", Account.serializer(), list)
        _accounts.value = list
        // Only a network response flips this; the startup disk read and adjustUnread never do.
        _accountsLoaded.value = true
    }

    /**
     * Fetch→estado sob a trava "último a armar vence" de `order`: a trava
     * serializa escrita vs escrita; o ticket desarma uma resposta velha
     * que chegue depois do estado mudado por uma predição.
     */
    private suspend fun <T> fetchInOrder(
        order: LatestWins,
        fetch: suspend () -> List<T>,
        store: (List<T>) -> Unit,
    ): Result<Unit> {
        // The ticket is taken before the fetch suspends, so a supersede or a newer ticket armed
        // during the await outranks this response.
        val ticket = order.ticket()
        val result = runCatching { fetch() }
        // A failed fetch returns its failure without touching disk or flows; only a successful
        // list reaches commit, and the final map drops commit's value to Unit.
        return result.map { list -> order.commit(ticket) { store(list) } }.map { }
    }

    /**
     * Recalcula os não-lidos das contas por cima dos deltas, desarma os
     * fetches de contas em curso e persiste/publica.
     */
    fun adjustUnread(deltas: Map<Long, Int>) {
        // Sem deltas: não invalida a trava nem reescreve value/disco.
        if (deltas.isEmpty()) return
        val next = UnreadPrediction.apply(_accounts.value, deltas)
        // Supersede before writing, so account fetches already in flight cannot later overwrite
        // this prediction with counts from before the change.
        accountsOrder.supersede()
        writeList("accounts", Account.serializer(), next)
        _accounts.value = next
    }

    /** Não lidos totais na pasta de entrada (soma das pastas `inbox`). */
    fun unreadInboxCount(list: List<Account> = accounts.value): Int =
        list.sumOf { account ->
            account.folders.filter { it.specialUse == "inbox" }.sumOf(Folder::unread)
        }


    /** Limpa toda a cache local. */
    fun clearLocal() {
        // Supersedes the list fetches in flight, then clears the persisted lists, then the thread
        // cache, then empties the in-memory flows.
        accountsOrder.supersede(); projectsOrder.supersede()
        categoriesOrder.supersede(); templatesOrder.supersede()
        db.transaction { q.listsClearAll() }
        cache.clearAll()
        _accounts.value = emptyList(); _projects.value = emptyList()
        _categories.value = emptyList(); _templates.value = emptyList()
        // The accounts are gone too: the next session waits for the network again.
        _accountsLoaded.value = false
    }

    // --- Threads ---

    /** Render-from-cache. */
    fun cachedThreads(filter: ThreadFilter): List<ThreadSummary> = cache.list(filter)

    /**
     * Uma página da rede. Sem cursor (= primeira página), substitui a
     * cache; páginas seguintes não sujam o cache compartilhado.
     */
    suspend fun loadThreads(filter: ThreadFilter, cursor: String? = null): Page<ThreadSummary> {
        val page = api.threads(filter, cursor)
        // Only the first page replaces the cached list for this filter; later pages are returned
        // to the caller and never stored.
        if (cursor == null) cache.putList(filter, page.items)
        return page
    }

    fun cachedDetail(id: Long): ThreadDetail? = cache.detail(id)

    /** Índice de pastas/roteamento a partir das contas em memória. */
    fun folderIndex() = FolderIndex(accounts.value)

    fun applyChanges(changes: List<ThreadChange>) {
        // The user id is null when the session has no user.
        cache.apply(changes, folderIndex(), api.session.user?.id)
    }

    suspend fun patchThread(id: Long, patch: ThreadPatch): ThreadSummary = api.patchThread(id, patch)

    suspend fun bulk(ids: List<Long>, action: ThreadAction, target: Long? = null): BulkResult = api.bulkThreads(ids, action, target)

    // --- Templates ---

    suspend fun templateUsed(id: Long): Result<Unit> = runCatching { api.templateUsed(id) }

    /**
     * Pós-save/delete do editor: atualiza o flow e o disco.
     */
    fun templateChanged(saved: Template? = null, removedId: Long? = null) {
        // Any entry with the saved id is dropped and the saved one appended, so an edited template
        // moves to the end; with both arguments null the list is only rewritten.
        val next = _templates.value
            .filterNot { (saved != null && it.id == saved.id) || (removedId != null && it.id == removedId) } +
            listOfNotNull(saved)
        writeList("templates", Template.serializer(), next)
        _templates.value = next
    }
}
