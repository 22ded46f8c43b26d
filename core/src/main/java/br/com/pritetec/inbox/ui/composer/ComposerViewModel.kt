package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.api.aiAdjust
import br.com.pritetec.inbox.api.markContactsUsed
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.app.launchCatching
import br.com.pritetec.inbox.data.can
import br.com.pritetec.inbox.db.Local_outbox
import br.com.pritetec.inbox.db.Local_uploads
import br.com.pritetec.inbox.editor.ComposeDocument
import br.com.pritetec.inbox.editor.OutgoingMail
import br.com.pritetec.inbox.editor.QuotedMessage
import br.com.pritetec.inbox.editor.script.TemplateScriptError
import br.com.pritetec.inbox.html.HtmlText
import br.com.pritetec.inbox.html.RenderedSignature
import br.com.pritetec.inbox.ui.PlatformActions
import br.com.pritetec.inbox.ui.admin.TemplateDraft
import br.com.pritetec.inbox.ui.components.AiFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Uma aba do compositor.
 */
class ComposerViewModel(
    private val host: ComposerHost,
    initial: ComposerState,
    start: ComposerStart,
    val detail: ThreadDetail?,
    /** O rascunho já estava armazenado. */
    stored: Boolean = false,
) {
    // Estado da aba; fora da classe ele é lido por `state`.
    internal val _state = MutableStateFlow(initial)
    val state = _state.asStateFlow()

    val app: AppController get() = host.app
    val platform: PlatformActions get() = host.platform
    private val scope: CoroutineScope get() = host.scope

    // Arquivos anexados da aba.
    val files = ComposerAttachments(
        host = host,
        clientUuid = initial.clientUuid,
        reduceImages = { _state.value.reduceImages },
        onError = { msg -> _state.update { it.copy(errorMessage = msg) } },
        onAttached = { tab.onAttached() },
    )
    val attachments: StateFlow<List<Local_uploads>> get() = files.list

    /** A conta dona desta aba (assinatura e identidade do cabeçalho). */
    val account: Account? get() = app.inbox.accounts.value.find { it.id == _state.value.accountId }

    // Assinatura da conta desta aba; ver ComposerSignature.
    private val signatures = ComposerSignature(app, initial.mode) { account }
    fun signature(): RenderedSignature? = signatures.current()

    val document: DocumentEditor = platform.documentEditor() ?: RichDocumentEditor(platform)
    /** Conteúdo inicial; também remonta o documento ao trocar de conta. */
    private val fresh = start as? ComposerStart.Fresh

    /** Último documento montado; null = nunca montado. */
    private var autoDocument: String? = null
    private var fetchedQuote: QuotedMessage? = null
    private var quoteJob: Job? = null
    /** Só o send() mexe nisto. */
    private var sendWait: Job? = null

    val templates = ComposerTemplates(
        host = host,
        detail = detail,
        projectId = { detail?.thread?.projectId ?: account?.projectId },
    )
    fun openTemplateSearch(open: Boolean) = _state.update { it.copy(templateSearchOpen = open) }

    /** As cascas global + do projeto. Null = o mecanismo está desligado. */
    private val autoTemplates by lazy {
        // Só respostas usam as cascas automáticas.
        if (initial.mode != ComposeMode.Reply && initial.mode != ComposeMode.ReplyAll) return@lazy null

        // Evaluated once per tab, so To and signature are read at that moment. Its errors are
        // shown only then.
        templates.automatic {
            // O contexto das variáveis vem da aba: destinatário e assinatura.
            templates.variableContext(
                to = _state.value.to,
                signatureText = signature()?.text,
            )
        }.also { e ->
            if (e.errors.isNotEmpty()) _state.update { it.copy(errorMessage = e.errors.joinToString(" ")) }
        }
    }

    /** Ciclo de vida, rascunho e fila de envio desta aba. */
    internal val tab = ComposerTab(this, host, _state, initial.clientUuid, stored)

    /**
     * Property initializers run in declaration order, so `tab` and `templates` are already set
     * when this block runs. Moving it above them would hand jobs to an unset `tab`.
     */
    init {
        when (start) {
            is ComposerStart.Fresh -> loadAutomatic()
            is ComposerStart.Saved -> document.load(start.html)
        }
        tab.keep(scope.launch { document.html.collect(::onDocumentChanged) })
        tab.keep(scope.launch { templates.prefetchProjectData() })
        // Contas, projetos ou sessão mudaram -> tenta remontar o documento automático.
        tab.keep(scope.launch {
            // Emits once all three flows have a value and again on each change. The values are
            // ignored; each emission only retries the assembly.
            combine(app.inbox.accounts, app.inbox.projects, app.session.state) { _, _, _ -> }
                .collect { loadAutomatic() }
        })
        tab.start()
    }

    /** A fila já tem este envio? */
    val queued get() = tab.queued

    /** A aba tem algo escrito ou anexado pelo usuário? */
    fun hasContent(): Boolean {
        val s = _state.value
        // To and Subject only count in New mode; in other modes a filled header alone is not
        // content.
        val typedHeader = s.mode == ComposeMode.New && (s.to.isNotBlank() || s.subject.isNotBlank())
        // A Saved start (`fresh` is null) always counts as content.
        return fresh == null || fresh.userHtml.isNotBlank() || document.edited ||
            attachments.value.isNotEmpty() || typedHeader
    }

    // ---- Ciclo de vida das abas ----------------------------------------

    fun setActive(active: Boolean) = tab.setActive(active)

    /** O item desta aba na fila de saída. */
    val outbox: StateFlow<Local_outbox?> get() = tab.outbox

    fun tabTitle() = tab.title()
    fun tabStatus() = tab.status()

    fun retry() {
        // On retry, the body is read from the editor again rather than reused from the failed
        // send.
        document.read(onFailure = ::unreadable) { html -> enqueueRead(html, resend = true) }
    }

    fun sendFailed() = tab.failed
    fun sendDone() = tab.sendDone()
    fun editAgain() = tab.editAgain()

    fun closeTab() = tab.close()
    fun discard() = tab.discard()

    /** Texto escrito pelo usuário, sem a citação. */
    val bodyText: String get() = userText(document.html.value)

    /** O estado mantém o texto; isto reage só ao que vive no documento. */
    private fun onDocumentChanged(html: String) {
        // HTML that already matches the state is ignored, so `onBodyChanged` only fires on real
        // changes.
        if (html == _state.value.documentHtml) return
        _state.update { it.copy(documentHtml = html, documentText = userText(html), errorMessage = null) }
        tab.onBodyChanged()
    }

    /**
     * Only the part before the quote counts as the user's text.
     */
    private fun userText(documentHtml: String) =
        HtmlText.toPlainText(ComposeDocument.splitQuote(documentHtml).first)

    /**
     * Teclas especiais do editor: abrir um link ou colar imagem.
     *
     * Devolver true marca o evento como consumido.
     */
    fun onEditorKey(key: EditorKey, openLink: () -> Unit) = when (key) {
        EditorKey.Link -> { openLink(); true }
        EditorKey.PasteImage -> files.pasteImage()
    }

    // ---- Documento ---------------------------------------------------------

    /** Monta o documento inicial (cascas automáticas, citação e assinatura). */
    @Synchronized
    private fun loadAutomatic() {
        // Only Fresh starts are assembled; a Saved start loads its HTML once in init.
        val base = fresh ?: return
        // A fetched quote replaces the one from the start, while the rest of the start stays as it
        // was.
        base.copy(quote = fetchedQuote ?: base.quote).let { start ->
            // Não substitui o que o usuário já escreveu depois da primeira montagem.
            if (autoDocument != null && document.edited) {
                return
            }
            // A casca é resolvida uma vez, quando o e-mail começa a ser escrito.
            val auto = autoTemplates
            val withAuto = if (auto == null) start else
                start.copy(userHtml = auto.start + start.userHtml + auto.end)
            val next = signatures.initialDocument(withAuto)
            // Identical content is not reloaded, so repeated triggers from the collectors and
            // `setAccount` leave the editor untouched.
            if (next == autoDocument) return
            autoDocument = next
            document.load(next)
        }
    }

    /**
     * Busca o detalhe da conversa e remonta o documento com a mensagem citada.
     */
    internal fun fetchQuote(threadId: Long, quote: (ThreadDetail) -> QuotedMessage?) {
        // Failures are swallowed; the document keeps the quote it started with.
        quoteJob = scope.launchCatching({}) {
            // A null quote changes nothing and triggers no remount.
            quote(app.details.request(threadId).await())?.let {
                fetchedQuote = it
                loadAutomatic()
            }
        }.also { tab.keep(it) }
    }

    /**
     * Pushes the editor's current HTML into the state before `then` runs, without waiting for the
     * collector.
     */
    internal fun flush(then: () -> Unit) = document.read { html ->
        onDocumentChanged(html); then()
    }

    /** Insere a assinatura no documento. */
    fun insertSignature() {
        val sig = signature() ?: return
        document.insertHtml(ComposeDocument.signatureBlock(sig), block = true)
    }

    /** Tira a citação do documento. */
    fun removeQuote() = document.removeQuote()

    /** Insere uma resposta pronta no documento. */
    fun insertTemplate(t: Template) {
        // O cofre não sabe o que é assinatura; a aba diz se ela já está no corpo.
        val signatureInBody = signatures.presentIn(bodyText)
        // The variable context is built from the current To and signature each time a template is
        // inserted.
        val html = try {
            templates.htmlOf(t, signatureInBody) {
                templates.variableContext(
                    to = _state.value.to,
                    signatureText = signature()?.text,
                )
            }
        } catch (e: TemplateScriptError) {
            // Se o texto falhou, o documento fica como estava.
            _state.update { it.copy(errorMessage = "Resposta \"${t.title}\": ${e.message}") }
            return
        }
        document.insertHtml(html, block = false)
        _state.update { it.copy(errorMessage = null, templateSearchOpen = false) }
        // Marca o uso em segundo plano.
        scope.launch { templates.markUsed(t) }
    }

    /** Pode criar respostas prontas no projeto desta aba? */
    fun canCreateTemplate(): Boolean = app.can(templates.project, "templates_own")

    /** Grava a seleção como nova resposta pronta do projeto desta aba. */
    fun newTemplateFromSelection() {
        document.readSelection { html ->
            // Seleção vazia = cursor piscando, não texto.
            if (html.isBlank()) _state.update {
                it.copy(errorMessage = "Selecione no e-mail o trecho que vai virar resposta pronta.")
            } else {
                _state.update { it.copy(errorMessage = null) }
                host.onNewTemplate(TemplateDraft(projectId = templates.project, html = html))
            }
        }
    }

    /** Insere o texto gerado pela IA e devolve o foco ao editor. */
    fun insertAiText(html: String) {
        document.insertHtml(html, block = true)
        document.focus()
    }

    /** A IA reescreve só o trecho selecionado. */
    fun adjustSelection() {
        document.readSelection { html ->
            if (_state.value.aiBusy) return@readSelection
            if (html.isBlank()) {
                _state.update { it.copy(errorMessage = "Selecione no e-mail o texto que a IA vai ajustar.") }
                return@readSelection
            }
            // Thread and account are taken before the call; a change made while the AI works
            // doesn't affect this request.
            val s = _state.value
            _state.update { it.copy(errorMessage = null, aiBusy = true) }
            scope.launchCatching({ e ->
                _state.update { it.copy(errorMessage = ErrorMessages.forForm(e), aiBusy = false) }
            }) {
                val r = app.api.aiAdjust(s.threadId, s.accountId, html)
                document.insertHtml(r.html, block = false)
                _state.update { it.copy(aiBusy = false) }
                app.notify("Texto ajustado (${r.usage.modelLabel} · ${AiFormat.cost(r.usage)})")
            }
        }
    }

    // ---- Destinatários -----------------------------------------------------

    fun setTo(v: String) = edit { it.copy(to = v) }
    fun setCc(v: String) = edit { it.copy(cc = v) }
    fun setBcc(v: String) = edit { it.copy(bcc = v) }
    fun toggleCc() = _state.update { it.copy(showCc = !it.showCc) }
    internal fun edit(block: (ComposerState) -> ComposerState) {
        // Every header edit clears the error and saves the draft. `toggleCc` and `setReduceImages`
        // do neither.
        _state.update { block(it).copy(errorMessage = null) }
        tab.saveDraft()
    }
    fun setSubject(v: String) = edit { it.copy(subject = v) }

    /** Esta aba reduz imagens ao subir? */
    fun setReduceImages(v: Boolean) = _state.update { it.copy(reduceImages = v) }

    // ---- Conta -------------------------------------------------------------

    /** Trocar o remetente tenta remontar o documento automático (nova assinatura). */
    fun setAccount(id: Long) {
        // The account is set first, so `account` and the signature already see the new id when the
        // document is reassembled.
        edit { it.copy(accountId = id) }
        loadAutomatic()
    }

    // ---- Envio -------------------------------------------------------------

    /**
     * Põe o e-mail na fila. Se a mensagem citada ainda está sendo buscada,
     * espera por ela até QUOTE_WAIT_MS antes de enviar.
     */
    fun send() {
        if (queued) return

        // Já há um envio esperando a citação.
        if (sendWait?.isActive == true) return

        // A citação ainda está chegando: espera por ela; esgotado o tempo,
        // a busca é cancelada e o e-mail sai sem ela.
        quoteJob?.takeIf { it.isActive }?.let { quoting ->
            app.notify("Buscando a mensagem citada; o e-mail vai para a fila em seguida.")
            sendWait = scope.launch {
                // `join()` returns Unit, so null here only means the timeout ran out. The fetch is
                // cancelled so it can't remount the document after the mail has been read.
                if (withTimeoutOrNull(QUOTE_WAIT_MS) { quoting.join() } == null) quoting.cancel()
                sendNow()
            }.also { tab.keep(it) }
            return
        }

        sendNow()
    }

    private fun sendNow() {
        // Checked again because a delayed send can run after the tab was already queued during the
        // wait.
        if (queued) return
        document.read(onFailure = ::unreadable) { html -> enqueueRead(html) }
    }

    /** Enqueues the body just read from the editor, for a send or a retry. */
    private fun enqueueRead(html: String, resend: Boolean = false) {
        // The read also refreshes the editor's copy: taking it in first keeps the later change
        // event from wiping the reason a send is refused.
        val text = userText(html)
        _state.update { it.copy(documentHtml = html, documentText = text) }
        enqueue(OutgoingMail.fromDocument(html), text, resend)
    }

    /** Não dá para ler o texto do editor -> não envia e avisa o usuário. */
    private fun unreadable() {
        _state.update { it.copy(errorMessage = EDITOR_UNREADABLE) }
    }

    /** As verificações pré-envio, e o encaminhamento para a fila. */
    private fun enqueue(out: OutgoingMail.Body, text: String, resend: Boolean = false) {
        // A stopped tab never enqueues, whether for a send or a retry.
        if (tab.stopped) return

        val s = _state.value
        when (val c = SendCheck.of(s, text, tab.unresolvedConfirmed)) {
            is SendCheck.Error -> {
                // Once the unresolved warning has been shown, the next attempt passes
                // `unresolvedConfirmed`, so sending again counts as confirmation.
                if (c.askedUnresolved) tab.unresolvedConfirmed = true
                _state.update { it.copy(errorMessage = c.message) }
            }

            is SendCheck.Ready -> {
                // Whitespace-only subjects are also replaced.
                val subject = s.subject.ifBlank { "(sem assunto)" }
                val req = OutboxRequest(
                    clientUuid = s.clientUuid,
                    accountId = c.accountId,
                    replyToMessageId = s.replyToMessageId,
                    to = c.to,
                    cc = c.cc,
                    bcc = c.bcc,
                    subject = subject,
                    html = out.html,
                    text = out.text,
                )

                // `retry()` takes the resend path; `send()` takes the normal enqueue.
                if (resend) tab.resend(req) else tab.enqueue(req)

                // Marca os destinatários como usados, em segundo plano; uma
                // falha aqui é ignorada.
                val used = (c.to + c.cc + c.bcc)
                    .map { it.address.lowercase() }
                    .distinct()
                scope.launch { runCatching { app.api.markContactsUsed(used) } }
            }
        }
    }

    companion object {
        const val TAB_TITLE_MAX = 32

        /**
         * Tempo máximo para a busca da citada terminar antes de o envio
         * seguir sem ela.
         */
        const val QUOTE_WAIT_MS = 5_000L

        /** Não conseguiu ler o texto -> não manda. */
        const val EDITOR_UNREADABLE =
            "Não deu para ler o texto do editor; o e-mail não foi enviado. " +
                "Copie o texto, feche a aba e abra de novo."
    }
}
