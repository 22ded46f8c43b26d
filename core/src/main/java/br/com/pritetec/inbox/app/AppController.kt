package br.com.pritetec.inbox.app

import br.com.pritetec.inbox.agentui.AgentScreenState
import br.com.pritetec.inbox.agentui.AgentUiClient
import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.ContactDetailsStore
import br.com.pritetec.inbox.api.RealtimeClient
import br.com.pritetec.inbox.api.RealtimeEvent
import br.com.pritetec.inbox.api.RealtimeStatus
import br.com.pritetec.inbox.api.SessionManager
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.eventsAfter
import br.com.pritetec.inbox.api.iconImage
import br.com.pritetec.inbox.api.putPushToken
import br.com.pritetec.inbox.data.AccountMove
import br.com.pritetec.inbox.data.AccountOrder
import br.com.pritetec.inbox.data.AdminAlerts
import br.com.pritetec.inbox.data.AiResultStore
import br.com.pritetec.inbox.data.DbKeyValueStore
import br.com.pritetec.inbox.data.DetailPrefetcher
import br.com.pritetec.inbox.data.DevicePrefs
import br.com.pritetec.inbox.data.DraftRepository
import br.com.pritetec.inbox.data.IconImages
import br.com.pritetec.inbox.data.InboxRepository
import br.com.pritetec.inbox.data.LabelStore
import br.com.pritetec.inbox.data.PrefetchPolicy
import br.com.pritetec.inbox.data.PrefsRepository
import br.com.pritetec.inbox.data.ThreadChange
import br.com.pritetec.inbox.data.ThreadDetails
import br.com.pritetec.inbox.data.UnreadPrediction
import br.com.pritetec.inbox.db.LocalDatabase
import br.com.pritetec.inbox.platform.LocalFileStore
import br.com.pritetec.inbox.platform.Notifier
import br.com.pritetec.inbox.platform.SecretStore
import br.com.pritetec.inbox.send.SendQueue
import br.com.pritetec.inbox.shortcuts.Shortcuts

import io.ktor.client.engine.HttpClientEngine

import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.SerializationException

/**
 * Monta as peças do app (API, repositórios, tempo real, fila de envio) e liga e desliga o
 * trabalho de cada sessão.
 */
class AppController(
    val db: LocalDatabase,
    engine: HttpClientEngine,
    secrets: SecretStore,
    val files: LocalFileStore,
    val notifier: Notifier,
    val scope: CoroutineScope,
    prefetchPolicy: PrefetchPolicy = PrefetchPolicy.Desktop,
) {
    val kv = DbKeyValueStore(db)
    /** Quem acompanha a sessão (entrar/sair, o usuário logado). */
    val session: SessionManager = SessionManager(kv, secrets)
    /** Os pedidos à API. */
    val api: ApiClient = ApiClient(engine, session)

    val inbox = InboxRepository(db, api)
    val drafts = DraftRepository(db, api, scope)
    val prefs = PrefsRepository(api, kv, scope)
    val labels = LabelStore(kv, api)
    val aiResults = AiResultStore(kv) { now() }
    val agentScreen = AgentScreenState()
    val agentUi = AgentUiClient(api, scope) { notify(it) }
    val shortcuts = Shortcuts(prefs, scope)
    val details = ThreadDetails(inbox.cache, scope) { api.thread(it) }
    internal val prefetch = DetailPrefetcher(details, prefetchPolicy) {
        inbox.cachedThreads(ThreadFilter(unreadOnly = true))
    }
    val eventSync = EventSync(kv) { api.eventsAfter(it) }
    /** Interpreta os eventos do servidor, ao vivo e na recuperação ([catchUpEvents]). */
    private val eventHandler = ServerEventHandler(this)

    /** Contas na ordem guardada nas preferências. */
    val accounts: StateFlow<List<Account>> = combine(inbox.accounts, prefs.prefs) { list, _ ->
        AccountOrder.sort(list, prefs.accountOrder())
    }.stateIn(scope, SharingStarted.Eagerly, AccountOrder.sort(inbox.accounts.value, prefs.accountOrder()))

    /** Move uma conta dentro dos blocos e grava a nova ordem. */
    fun moveAccount(blocks: List<List<Long>>, accountId: Long, move: AccountMove) {
        prefs.setAccountOrder(AccountOrder.moveInBlocks(blocks, accountId, move))
    }

    /** Preferências deste aparelho. */
    val device = DevicePrefs(kv, prefs, scope)
    val queue = SendQueue(db, api, files)
    val realtime = RealtimeClient(api)
    /** Onde ficam as imagens dos ícones. Ver IconImages. */
    val iconImages = IconImages(kv, scope) { owner, hash -> api.iconImage(owner, hash) }
    val contactDetails = ContactDetailsStore(api)
    val alerts = AdminAlerts(api, { session.user?.isSuperadmin ?: false }, inbox.accounts, scope)

    /** Total de não lidas da caixa de entrada, recalculado a cada mudança nas contas. */
    val unread: StateFlow<Int> = inbox.accounts
        .map { inbox.unreadInboxCount(it) }
        .stateIn(scope, SharingStarted.Eagerly, inbox.unreadInboxCount())

    /** Avisa que a lista pode ter mudado e precisa recarregar. */
    private val _listRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 64)
    val listRefresh: SharedFlow<Unit> = _listRefresh.asSharedFlow()

    /** Mudanças de estado das conversas, uma a uma. */
    private val _threadChanges = MutableSharedFlow<ThreadChange>(extraBufferCapacity = 1024)
    val threadChanges: SharedFlow<ThreadChange> = _threadChanges.asSharedFlow()

    /** Quem está digitando em qual conversa, até quando. */
    private val _typing = MutableStateFlow<Map<Long, TypingInfo>>(emptyMap())
    val typing: StateFlow<Map<Long, TypingInfo>> = _typing.asStateFlow()

    /** Aviso curto para o usuário. */
    private val _messages = MutableSharedFlow<Notice>(extraBufferCapacity = 16)
    val messages: SharedFlow<Notice> = _messages.asSharedFlow()

    /** Mensagem que acabou de chegar. */
    val newMail = MutableSharedFlow<RealtimeEvent.MessageNew>(extraBufferCapacity = 64)

    /** Pedidos para abrir uma conversa. Sem replay: um pedido já entregue não volta. */
    val openThreadRequests = MutableSharedFlow<Long>(extraBufferCapacity = 4)

    /** Pedidos para abrir um rascunho pelo seu clientUuid. Sem replay. */
    val openDraftRequests = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** Abre um rascunho. Ver [openDraftRequests]. */
    fun requestOpenDraft(clientUuid: String) {
         // If nobody is collecting at that moment, the request is lost, because there is no
         // replay. With a slow collector and four requests already buffered, it is dropped too.
         openDraftRequests.tryEmit(clientUuid)
    }

    /** Mudanças do painel de administração. Ver AdminChanges. */
    internal val adminFeed = AdminChanges(this)
    val adminChanges: SharedFlow<RealtimeEvent.AdminChanged>
        get() = adminFeed.changes

    /** O trabalho que só corre enquanto há sessão. */
    private val sessionJobs = mutableListOf<Job>()

    /** Lembra o token de push para enviar ao servidor quando houver sessão. */
    private var pushToken: String? = null

    init {
        // A failed send shows a notice. A null error reads as an unknown reason.
        queue.onFinished = { _, sent, error ->
            if (!sent) notify("Envio falhou: " + (error ?: "motivo desconhecido"))
        }
        // Liga ou desliga o trabalho da sessão conforme o login.
        scope.launch {
            // The emitted value is ignored and session.user decides. Any state change therefore
            // re-checks the login.
            session.state.collect { if (session.user != null) startSession() else stopSession() }
        }
        // Eventos ao vivo vão para quem os interpreta.
        scope.launch {
            realtime.events.collect { eventSync.live(it, eventHandler) }
        }
        // A cada conexão, recupera o que se perdeu enquanto estava fora.
        scope.launch {
            // This runs on every change to Connected, including the first one, so catch-up also
            // follows the initial connection.
            realtime.status.collect { if (it == RealtimeStatus.Connected) onConnected() }
        }
    }

    internal fun onAdminChanged(event: RealtimeEvent.AdminChanged) = adminFeed.on(event)

    fun now(): Long = Clock.System.now().toEpochMilliseconds()

    /** Encerra o app. Fica vazio até alguém definir. */
    var quitHandler: () -> Unit = {}

    fun quit() = quitHandler()

    fun notify(text: String, action: NoticeAction? = null, corner: Boolean = false) {
        // If the 16-slot buffer is full because a collector is slow, the notice is dropped.
        _messages.tryEmit(Notice(text, action, corner))
    }

    /** Aplica as mudanças no repositório e as repassa a quem escuta. */
    fun applyThreadChanges(changes: List<ThreadChange>) {
        // An empty batch touches neither the repository nor the listeners.
        if (changes.isEmpty()) return
        inbox.applyChanges(changes)
        // Changes are emitted after the repository is updated, so listeners that read inbox
        // already see them. If a collector is slow and the 1024 buffer is full, tryEmit returns
        // false. The change is then lost for listeners but not for the repository.
        changes.forEach { _threadChanges.tryEmit(it) }
    }

    /** Guarda o token; se já há sessão, envia agora. Senão, [startSession] envia. */
    fun setPushToken(token: String) {
        pushToken = token
        // A non-empty job list stands for a running session. A failed send is ignored, and the
        // token stays in pushToken for the next startSession.
        if (sessionJobs.isNotEmpty()) scope.launchCatching({}) { api.putPushToken(token) }
    }

    private fun startSession() {
        // The session state can emit again while the user stays logged in. A non-empty job list
        // means the session has already started, so it never starts twice.
        if (sessionJobs.isNotEmpty()) return

        // O cache de outro usuário não pode aparecer para quem entrou.
        forgetOtherUsersCache()

        prefs.reload()
        device.adoptLegacy()

        queue.start(scope)
        queue.kick()
        queue.cleanup()
        realtime.start(scope)
        prefetch.start(scope)

        sessionJobs += scope.launch {
            refreshStructure()
            // O token pode ter chegado antes da sessão.
            pushToken?.let { runCatching { api.putPushToken(it) } }
            try {
                api.me()
            } catch (e: CancellationException) {
                // On the JVM this is the same class that coroutine cancellation uses. ensureActive
                // rethrows only when this session job itself was cancelled. A cancellation raised
                // inside the call is swallowed like any other failure, and start-up goes on.
                currentCoroutineContext().ensureActive()
            } catch (_: Exception) {
            }
            alerts.refreshRegistrations()
            runCatching { drafts.syncAll() }
            while (isActive) {
                // At 120_000 ms, counters refresh every 2 minutes while the session lasts. The
                // first refresh comes 2 minutes after start.
                delay(120_000)
                refreshCounters()
            }
        }
        // Os avisos de digitação somem sozinhos. Só corre enquanto há sessão.
        sessionJobs += scope.launch {
            while (isActive) {
                delay(2_000)
                val agora = now()
                // The map is replaced only when an entry has expired, so an idle tick emits
                // nothing.
                if (_typing.value.values.any { it.until < agora })
                    _typing.value = _typing.value.filterValues { it.until >= agora }
            }
        }
    }

    private fun stopSession() {
        // Jobs are cancelled before the services stop. Clearing the list lets the next login start
        // the session again.
        sessionJobs.forEach { it.cancel() }
        sessionJobs.clear()
        realtime.stop()
        prefetch.stop()
        queue.stop()
        alerts.clear()
        prefs.reload()
    }

    /** Reconectou: recupera os eventos perdidos e atualiza o que depende do servidor. */
    private fun onConnected() {
        scope.launchCatching({}) {
            catchUpEvents()
            agentUi.runPending()
            queue.resync()
            alerts.refreshRegistrations()
            refreshCounters()
        }
    }

    suspend fun catchUpEvents() {
        eventSync.catchUp(realtime.connections, eventHandler)
    }

    /** Contagens por conta. Falhas são ignoradas. */
    suspend fun refreshCounters() { runCatching { inbox.refreshAccounts() } }

    /** Ajusta as não lidas localmente, sem esperar o servidor. */
    fun predictUnread(before: List<ThreadSummary>, after: List<ThreadSummary?>) {
        inbox.adjustUnread(UnreadPrediction.deltas(before, after, inbox.folderIndex()))
    }

    /**
     * Requests that arrive within 1500 ms collapse into one refreshCounters call.
     */
    private val countersSoon = Coalescer(scope, 1500) { refreshCounters() }

    /** Pede uma atualização das contagens; pedidos próximos viram um só. */
    internal fun refreshCountersSoon() = countersSoon.request()

    internal fun requestListRefresh() { _listRefresh.tryEmit(Unit) }

    internal fun onTyping(event: RealtimeEvent.Typing) {
        // O próprio usuário não aparece digitando.
        if (event.user.id != session.user?.id) {
            // Each notice lasts 8 seconds. The sweep runs every 2 seconds, so a notice can stay up
            // for about 10 seconds.
            _typing.value = _typing.value + (event.threadId to TypingInfo(event.user, now() + 8_000))
        }
    }

    /** Atualiza a estrutura (contas, pastas) e as etiquetas, avisando o que falhou. */
    suspend fun refreshStructure() {
        try {
            val falhas = inbox.refreshStructure()
            val erros = falhas + listOfNotNull(
                runCatching { labels.refresh() }.exceptionOrNull()?.let { "etiquetas" to it }
            )
            // Only API and serialization errors are reported. Other failures are left out of the
            // notice.
            val motivos = erros.mapNotNull { (onde, erro) ->
                when (erro) {
                    is ApiException -> "$onde (${erro.message})"
                    is SerializationException -> "$onde (resposta do servidor em formato inesperado)"
                    else -> null
                }
            }
            if (motivos.isNotEmpty()) notify("Não deu para atualizar ${motivos.joinToString()}.")
        } catch (e: CancellationException) {
            // This follows the same rule as in startSession: it rethrows only if the caller's
            // coroutine is cancelled. Otherwise the cancellation counts as a failed refresh and
            // nothing is reported.
            currentCoroutineContext().ensureActive()
        } catch (_: Exception) {
        }
    }

    /** Sair: grava as preferências, encerra a sessão no servidor e apaga o cache local. */
    suspend fun logout() {
        // Preferences are flushed before the server session is ended.
        prefs.flush()
        api.logout()
        // This is skipped when api.logout throws, so a failed logout keeps the local cache.
        clearLocalCache()
    }

    private fun clearLocalCache() {
        prefetch.stop()
        inbox.clearLocal()
        labels.clear()
        aiResults.clear()
        eventSync.forget()
    }

    /**
     * Apaga o cache se ele pertence a outro usuário e marca o usuário atual como dono.
     * Sem dono gravado, nada é apagado.
     */
    private fun forgetOtherUsersCache() {
        // Without a logged-in user, nothing is cleared and no owner is recorded.
        val me = session.user?.id ?: return
        val owner = kv.get(CACHE_OWNER)
        // The cache is cleared only when a different user id is stored. With no owner recorded
        // yet, the existing cache is kept and taken over by this user.
        if (owner != null && owner != me.toString()) clearLocalCache()
        // The owner is written on every login, so the next login compares against this id.
        kv.put(CACHE_OWNER, me.toString())
    }

    private companion object {
        /** Chave, em `kv`, do usuário dono do cache local. */
        @Deprecated("Chave interna do cache.")
        const val CACHE_OWNER = "cache_user_id"
    }

}

/**
 * A janela voltou ao foco (por exemplo, depois de o computador dormir): o canal ao vivo confere
 * logo se a conexão ainda responde, ou tenta de novo sem esperar o fim da pausa.
 */
fun wakeUp(app: AppController) = app.realtime.wake()
