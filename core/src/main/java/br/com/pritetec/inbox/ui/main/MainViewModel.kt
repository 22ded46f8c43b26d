package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.AttachmentInfo
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.ThreadPatch
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.app.launchCatching
import br.com.pritetec.inbox.data.AdminRepository
import br.com.pritetec.inbox.data.DraftRepository
import br.com.pritetec.inbox.data.PrefsRepository
import br.com.pritetec.inbox.data.ThreadChange
import br.com.pritetec.inbox.editor.MailtoLink
import br.com.pritetec.inbox.html.ConversationAction
import br.com.pritetec.inbox.html.HtmlLinks
import br.com.pritetec.inbox.ui.PlatformActions
import br.com.pritetec.inbox.ui.admin.AdminTarget
import br.com.pritetec.inbox.ui.composer.ComposeMode
import br.com.pritetec.inbox.ui.composer.ComposerFactory
import br.com.pritetec.inbox.ui.composer.ComposerHost
import br.com.pritetec.inbox.ui.composer.ComposerViewModel
import br.com.pritetec.inbox.ui.composer.NewMessageAccount
import br.com.pritetec.inbox.ui.labels.LabelUi
import br.com.pritetec.inbox.ui.reader.MailExtras
import br.com.pritetec.inbox.ui.reader.ReaderTranslations
import br.com.pritetec.inbox.update.AppUpdates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel da tela principal: lista de conversas, leitura, abas de composição e
 * ferramentas laterais.
 */
class MainViewModel(
    val app: AppController,
    val platform: PlatformActions,
    private val scope: CoroutineScope,
) {
    val mailExtras = MailExtras(this)
    val lists = ThreadListModel(this.app, this.scope)

    // Estado de tela delega aos donos abaixo e fica somente como fachada para a UI.
    val list: StateFlow<ListState> get() = lists.state
    val reader: StateFlow<ReaderState> get() = readerModel.state
    val blocking = BlockActions(this)
    val labelUi = LabelUi(this)
    internal val readerModel = ReaderModel(this.app.details, this.scope)
    val history = HistoryActions(this)
    val translations = ReaderTranslations(this)
    private val tabBar = ComposerTabs()
    /**
     * Open tools are stored per device by enum name; on startup, names that no longer match a
     * `ToolKind` are dropped.
     */
    val tools = ToolTabs { kinds -> this.app.device.setOpenTools(kinds.map { it.name }) }
    /**
     * When the host removes a composer, its tab goes too; the second callback opens Administration
     * on the given template.
     */
    private val host = ComposerHost(this.app, this.platform, this.scope, { c: ComposerViewModel ->
        tabBar.removed(c)
    }) { openTool(ToolKind.Admin, AdminTarget(AdminTarget.TEMPLATES, templateDraft = it)) }
    val space = SpaceSwitch(this)
    val attachments = ReceivedAttachments(this.app, this.platform, this.scope)
    val tabs: StateFlow<List<ComposerViewModel>> get() = tabBar.tabs
    val composer: StateFlow<ComposerViewModel?> get() = tabBar.active
    val downloads: StateFlow<Map<Long, DownloadState>> get() = attachments.downloads
    val confirmOpen: StateFlow<AttachmentInfo?> get() = attachments.confirmOpen
    val prefs: PrefsRepository get() = app.prefs
    val actions = ListActions(this.app, this.scope, lists, object : ListActions.ReaderLink {
        override fun openThread() = reader.value.detail?.thread
    })

    /**
     * This runs after the properties declared above it. `_quitConfirm`, `updates`, `screen` and
     * `sideSize` are still uninitialized here, so nothing in this block may reach them.
     */
    init {
        this.scope.launch { this@MainViewModel.app.listRefresh.collect { lists.reload(true) } }
        this.scope.launch { this@MainViewModel.app.threadChanges.collect(::onThreadChange) }
        // Outras telas pedem para abrir uma conversa por id.
        this.scope.launch { this@MainViewModel.app.openThreadRequests.collect { openThread(it) } }
        // Pedidos de abrir rascunho chegam pelo uuid; o rascunho abre no composer.
        this.scope.launch {
            this@MainViewModel.app.openDraftRequests.collect { uuid ->
                this@MainViewModel.app.drafts.get(uuid)?.let(::openDraft)
            }
        }
        // A cada mudança na fila de envio, fecha as abas cujo envio já terminou.
        this.scope.launch {
            this@MainViewModel.app.queue.version.collect {
                // `filter` takes a snapshot first, so closing tabs does not change the list being
                // walked. `closeTab` may still ask for confirmation.
                tabs.value.filter(ComposerViewModel::sendDone).forEach(::closeTab)
            }
        }
        lists.reload()
        // A UI do agente controla a tela por meio de AgentScreenControl.
        this.app.agentUi.attach(AgentScreenControl(this))
        // Reabre as ferramentas que estavam abertas neste aparelho.
        this.app.device.settings.value.openTools.mapNotNull { raw ->
            ToolKind.entries.firstOrNull { it.name == raw }
        }.forEach { kind -> tools.open(kind, activate = false) }
    }

    /**
     * Holds the number of pending sends shown in the quit dialog; null means no dialog.
     */
    private val _quitConfirm = MutableStateFlow<Int?>(null)
    val quitConfirm: StateFlow<Int?> = _quitConfirm.asStateFlow()

    val updates: AppUpdates = UpdateUi.updatesFor(app)

    val screen = ScreenLayout(this.app.device)

    val sideSize = SideSizeRequests()

    /**
     * Sai do app. Com envios pendentes na fila, pede confirmação antes:
     * Sim sai, Não volta ao app.
     */
    fun requestQuit() {
        val pending = app.queue.pendingForQuit()
        if (pending > 0) _quitConfirm.value = pending else app.quit()
    }

    fun confirmQuit(confirm: Boolean) {
        // Cleared before quitting, so the dialog goes away on both answers.
        _quitConfirm.value = null
        if (confirm) app.quit()
    }

    fun toggleRightPanel() {
        app.device.toggleSidePanel()
    }

    fun setRightTab(tab: String) {
        prefs.setString("right_panel_tab", tab)
        app.device.setSidePanelOpen(true)
    }

    fun select(selection: Selection, keepReader: Boolean = false) {
        // Trocar de seleção fecha a leitura aberta, salvo quando o chamador pede para mantê-la.
        if (!keepReader && selection != list.value.selection) closeThread()
        lists.select(selection)
        // Choosing a selection also collapses the folders panel.
        if (screen.foldersOpen.value) screen.setFoldersOpen(false)
    }

    /**
     * Recarrega estrutura e lista. Se há conversa aberta, recarrega ela também.
     */
    fun refresh() {
        // The structure refresh runs on its own; the list reload does not wait for it.
        scope.launch { app.refreshStructure() }
        lists.reload()
        reader.value.threadId?.let { readerModel.load(it) }
    }

    /** Clique na lateral: abre a conversa quando o clique pede. */
    fun clickThread(id: Long, kind: ClickKind) {
        if (lists.click(id, kind)) openThread(id)
    }

    fun clearSelection() = lists.clearSelection(reader.value.threadId)

    /** Ids alvo de uma ação em lote, considerando a conversa aberta. */
    fun targetIds() = lists.targetIds(reader.value.threadId)

    // Reconcilia a lista com a mudança. Se a conversa aberta saiu da lista, abre a vizinha
    // ou fecha a leitura; se continua, atualiza ou fecha conforme o tipo da mudança.
    private fun onThreadChange(change: ThreadChange) {
        // Posição ANTES da reconciliação: decide para onde o foco cai se a conversa aberta sumiu.
        val open = reader.value.threadId
        // The index is read before `lists.onChange` runs; afterwards the open thread may already
        // be gone and its old position would be lost.
        val at = list.value.items.indexOfFirst { it.id == open }
        lists.onChange(change, open)
        // Changes to other threads only reconcile the list; the reader is left alone.
        if (change.id != open) return
        val stillThere = list.value.items.any { it.id == open }
        // If the open thread was not in the list before the change (`at < 0`), there is no
        // position to fall back to, so it is handled like a thread that stayed.
        if (at < 0 || stillThere) {
            if (change is ThreadChange.Updated) {
                // Only the summary inside the detail is replaced and the loaded messages are kept;
                // with no detail loaded, it stays null.
                readerModel.update { r -> r.copy(detail = r.detail?.copy(thread = change.thread)) }
            } else {
                // Any change other than an update to the open thread closes the reader, even if
                // the thread is still listed.
                closeThread()
            }
            return
        }
        // Sumiu da lista. Abre a logo abaixo (que com a lista enxuta ocupa a mesma
        // posição); na última, abre a nova última, que era a penúltima. Se a lista ACABOU,
        // aí fecha de verdade: não há conversa para pôr no lugar.
        val neighbor = list.value.items
        // Example: items [A, B, C] with C open at index 2. C leaves, so the list is [A, B] and
        // `minOf(2, 1)` is 1, which opens B. If B was open at index 1, the list becomes [A, C] and
        // index 1 opens C.
        if (neighbor.isEmpty()) closeThread()
        else openThread(neighbor[minOf(at, neighbor.size - 1)].id)
    }

    fun openThread(id: Long) {
        // Abrir uma conversa tira o foco das abas de composição (as abas continuam abertas).
        selectTab(null)
        // Confirmação de anexo de uma conversa anterior não atravessa para a nova.
        attachments.clearConfirmation()
        // Só reduz a seleção a esta linha se ela não estiver marcada e a seleção não for fixa.
        if (id !in list.value.picked.ids && !list.value.picked.keeps) lists.pickOnly(id)
        val inList = list.value.items.firstOrNull { it.id == id }
        // Resumo conhecido: da lista ou do detalhe em cache.
        val fromCache = inList ?: app.details.cached(id)?.detail?.thread
        readerModel.show(id) { fetched ->
            // Sem resumo conhecido, marca como lida quando o detalhe chega.
            if (fromCache == null) markRead(fetched.thread)
        }
        if (fromCache != null) markRead(fromCache)
        // Abrir conversa migra o espaço ativo para a conta dela.
        fromCache?.let { space.follow(it.accountId) }
    }

    /**
     * Marca como lida de forma otimista e depois confirma no servidor e atualiza os
     * contadores; uma falha aqui é ignorada.
     */
    private fun markRead(t: ThreadSummary) {
        // An already-read thread causes no request and no change to the counter prediction.
        if (t.unreadCount == 0) return
        app.applyThreadChanges(listOf(ThreadChange.Updated(t.copy(unreadCount = 0))))
        // The counter prediction receives the before and after states of the same thread.
        app.predictUnread(listOf(t), listOf(t.copy(unreadCount = 0)))
        scope.launchCatching({ }) {
            applyPatch(t.id, ThreadPatch(read = true))
            // Counters are refreshed only after the server accepts the patch.
            app.refreshCounters()
        }
    }

    fun closeThread() {
        // Confirmação de anexo pendente não vaza para a conversa seguinte.
        attachments.clearConfirmation()
        readerModel.close()
    }

    /** Libera imagens remotas por mensagem. */
    fun allowImages(messageId: Long) = allowImages(setOf(messageId))

    fun allowImages(messageIds: Set<Long>) {
        readerModel.update { it.copy(imagesAllowed = it.imagesAllowed + messageIds) }
    }

    /** Aplica o patch no servidor e reflete o resultado na lista e na leitura; erro propaga. */
    private suspend fun applyPatch(threadId: Long, patch: ThreadPatch) {
        val updated = app.inbox.patchThread(threadId, patch)
        app.applyThreadChanges(listOf(ThreadChange.Updated(updated)))
        // The reader may have moved to another thread while the request ran, so it is only updated
        // if the same thread is still open.
        readerModel.update { r ->
            if (r.threadId != threadId) r else r.copy(detail = r.detail?.copy(thread = updated))
        }
    }

    private fun patchCurrent(patch: ThreadPatch, done: String? = null) {
        // The id is captured now, so the patch reaches the thread that was open when the action
        // started, even if the reader changes before it finishes.
        val threadId = reader.value.threadId ?: return
        // The success message appears only after the patch succeeds; errors show up as a
        // notification instead.
        scope.launchCatching({ e -> app.notify(ErrorMessages.forReading(e)) }) {
            applyPatch(threadId, patch)
            done?.let { app.notify(it) }
        }
    }

    fun archive() {
        patchCurrent(ThreadPatch(status = "archived"), "Conversa arquivada")
    }

    fun reopen() {
        patchCurrent(ThreadPatch(status = "open"), "Conversa reaberta")
    }

    fun markUnread() {
        patchCurrent(ThreadPatch(read = false))
    }

    fun setCategory(categoryId: Long?) {
        patchCurrent(
            if (categoryId == null) ThreadPatch(clearCategory = true)
            else ThreadPatch(categoryId = categoryId)
        )
    }

    fun confirmContact(confirm: Boolean) {
        patchCurrent(
            ThreadPatch(confirmContact = confirm),
            if (confirm) "V\u00ednculo confirmado" else "V\u00ednculo desfeito",
        )
    }

    /**
     * With no signed-in user, nothing is sent and null is returned.
     */
    fun assignToMe(): Unit? = app.session.user?.let {
        patchCurrent(ThreadPatch(assignedUserId = it.id), "Atribu\u00edda a voc\u00ea")
    }

    fun unassign() {
        patchCurrent(ThreadPatch(clearAssignee = true))
    }

    fun patchThread(threadId: Long, patch: ThreadPatch, done: String) {
        scope.launchCatching({ e -> app.notify(ErrorMessages.forReading(e)) }) {
            applyPatch(threadId, patch)
            app.notify(done)
        }
    }

    fun onConversationAction(action: ConversationAction) {
        val detail = reader.value.detail ?: return
        // The check runs against the detail captured on entry to this call.
        fun validated(messageId: Long, run: () -> Unit) {
            // Ignora a ação se a mensagem não está mais na conversa.
            if (detail.messages.any { it.id == messageId }) run()
        }
        when (action) {
            is ConversationAction.Reply -> validated(action.messageId) {
                reply(ComposeMode.Reply, action.messageId)
            }

            is ConversationAction.ReplyAll -> validated(action.messageId) {
                reply(ComposeMode.ReplyAll, action.messageId)
            }

            is ConversationAction.Forward -> validated(action.messageId) {
                reply(ComposeMode.Forward, action.messageId)
            }

            is ConversationAction.LoadImages -> validated(action.messageId) {
                allowImages(action.messageId)
            }

            else -> attachments.handle(action, detail.messages)
        }
    }

    fun answerOpenConfirmation(open: Boolean) = attachments.answerOpenConfirmation(open)

    fun saveAttachment(att: AttachmentInfo) = attachments.save(att)

    fun openAttachment(att: AttachmentInfo, confirmed: Boolean = false) = attachments.open(att, confirmed)

    /** Link clicado na conversa: http(s) abre no navegador; mailto abre o composer novo JÁ endereçado. */
    fun openLink(url: String) {
        // Trimmed before the checks so surrounding spaces do not block the scheme match; mailto is
        // matched ignoring case.
        val link = url.trim()
        when {
            HtmlLinks.isWeb(link) -> platform.openUrl(link)
            link.startsWith("mailto:", ignoreCase = true) ->
                MailtoLink.parse(link)?.let { newMessage(prefill = it) }
            // Demais esquemas são ignorados.
        }
    }

    /** Aba aberta para a thread, se houver. */
    fun tabForThread(threadId: Long): ComposerViewModel? = tabBar.forThread(threadId)

    // ===== composer em ABAS: leitura (null = conversa) + abas abertas. ELAS SOBREVIVEM à troca de
    // conversa: ler outra não fecha o que se escreve. =====

    fun selectTab(clientUuid: String?) {
        tools.select(null) // focar uma aba desmarca a ferramenta ativa
        tabBar.select(clientUuid)
    }

    fun cycleTab(delta: Int) = TabCycle.cycle(this, delta)

    /** Pede o fechamento da aba; pode exigir confirmação. */
    fun closeTab(c: ComposerViewModel) = tabBar.requestClose(c)

    /** Aba aguardando a confirmação de fechamento: o diálogo de confirmação consome. */
    val closingTab: StateFlow<ComposerViewModel?> get() = tabBar.closing

    /** Resposta à confirmação de fechamento. */
    fun answerClose(choice: CloseChoice) = tabBar.answerClose(choice)

    /** Ctrl+W: fecha a ferramenta ativa; senão a aba ativa. Retorna se fechou algo. */
    fun closeActiveTab(): Boolean = tools.closeActive() || tabBar.closeActive()

    // ===== ferramentas laterais: abas de ferramenta ao lado das abas de composição. =====

    fun selectTool(kind: ToolKind) {
        tabBar.select(null) // focar uma ferramenta desmarca a aba de composição
        tools.select(kind)
    }

    /** Abre a ferramenta indicada, posicionando a Administração no alvo dado. */
    fun openTool(kind: ToolKind, admin: AdminTarget = AdminTarget()) {
        // Opening a tool takes focus away from the compose tab, and the tab stays open.
        tabBar.select(null)
        tools.open(kind, admin)
    }

    fun openAccountSettings(accountId: Long) = openTool(ToolKind.Admin, AdminTarget(AdminTarget.ACCOUNTS, accountId))

    fun openProjectSettings(projectId: Long) = openTool(ToolKind.Admin, AdminTarget(AdminTarget.PROJECTS, projectId = projectId))

    /** Se o usuário pode editar o projeto. */
    fun canEditProject(projectId: Long): Boolean = AdminRepository.canEditProject(app, projectId)

    // Resposta: foca a aba já aberta da conversa, senão abre o rascunho local dela,
    // senão cria uma resposta nova.
    fun reply(mode: ComposeMode, messageId: Long? = null): ComposerViewModel? {
        val detail = reader.value.detail ?: return null
        // Sem permissão de envio no projeto, não abre aba.
        if (!app.canSend(detail.thread.projectId)) return null
        // Focus moves away from tools only after the permission check passes.
        tools.select(null)
        tabForThread(detail.thread.id)?.let { return tabBar.focus(it) }
        // Rascunho local da conversa tem prioridade sobre uma resposta nova.
        app.drafts.forThread(detail.thread.id)?.let { return tabBar.add(ComposerFactory.fromDraft(host, it)) }
        return tabBar.add(ComposerFactory.forReply(host, detail, mode, messageId))
    }

    /** Nova mensagem; a conta vem da escolhida, da conversa aberta ou da pasta selecionada. */
    fun newMessage(account: Account? = null, prefill: MailtoLink? = null) {
        tools.select(null)
        val folder = list.value.selection as? Selection.Folder
        val senders = app.senderAccounts() ?: return // sem conta redigível não abre aba (nem por mailto)
        // An explicit account is honored only if it can send. Otherwise the open thread's account,
        // then the folder's account, is tried; the first sender is the last fallback.
        val pick = NewMessageAccount.pick(senders, account?.takeIf { it in senders },
            reader.value.detail?.thread?.accountId, folder?.accountId,
        ) ?: senders.firstOrNull()
        tabBar.add(ComposerFactory.forNew(host, pick, prefill))
    }

    /** Abre o rascunho num composer. */
    fun openDraft(draft: DraftRepository.LocalDraft) {
        tools.select(null)
        // Rascunho já aberto em aba: só foca.
        tabBar.of(draft.clientUuid)?.let {
            // Focusing the existing tab avoids two composers on the same draft.
            tabBar.focus(it)
            return
        }
        // Rascunho de conversa com aba já aberta: foca essa aba.
        draft.threadId?.let { tid ->
            tabForThread(tid)?.let {
                tabBar.focus(it)
                return
            }
        }
        tabBar.add(ComposerFactory.fromDraft(host, draft))
    }

}
