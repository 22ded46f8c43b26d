package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.data.DraftRepository
import br.com.pritetec.inbox.editor.Addresses
import br.com.pritetec.inbox.editor.DraftContent
import br.com.pritetec.inbox.editor.MailtoLink
import br.com.pritetec.inbox.editor.QuotedMessage
import br.com.pritetec.inbox.editor.RichMarkdown
import br.com.pritetec.inbox.html.SendHtml
import kotlin.uuid.Uuid

/**
 * Monta um [ComposerViewModel] pronto para cada ponto de entrada:
 *
 * - [forReply]: Reply/ReplyAll/Forward — pré-preenche destinatários, assunto e quote;
 * - [forNew]: um novo draft, opcionalmente a partir de um deep link `mailto:`;
 * - [fromDraft]: reabre um rascunho salvo.
 *
 * Em entrada por rascunho legado cuja mensagem citada ainda não está em cache, o VM nasce sem quote
 * e o quote é completado quando o detalhe da thread chega.
 */
object ComposerFactory {

    /** Reply / ReplyAll / Forward a partir do [detail] (já em memória) e do [mode]. */
    fun forReply(
        host: ComposerHost,
        detail: ThreadDetail,
        mode: ComposeMode,
        targetMessageId: Long? = null,
    ): ComposerViewModel {
        val thread = detail.thread
        // May be null if the account is not loaded; ReplyHeader then receives a null email.
        val account = host.app.inbox.accounts.value.firstOrNull { it.id == thread.accountId }
        // ReplyHeader deriva To/Cc/assunto e a mensagem-alvo a partir da thread e do modo.
        val header = ReplyHeader.of(detail, mode, account?.email, targetMessageId)
        val target = header.target
        val state = ComposerState(
            clientUuid = Uuid.random().toString(),
            mode = mode,
            threadId = thread.id,
            replyToMessageId = if (mode == ComposeMode.Forward) null else target?.id,
            accountId = thread.accountId,
            to = Addresses.format(header.to),
            cc = Addresses.format(header.cc),
            showCc = header.cc.isNotEmpty(),
            subject = header.subject,
            quotedMessageId = target?.id,
        )
        // Forward also gets a quote, and quotedMessageId stays set even though replyToMessageId is
        // null for Forward.
        val quote = target?.let { quoteOf(host, it, mode) }
        val vm = ComposerViewModel(host, state, ComposerStart.Fresh(userHtml = "", quote = quote), detail = detail)
        // Forward leva junto os anexos da mensagem encaminhada.
        if (mode == ComposeMode.Forward && target != null) {
            // Attachments are copied only when a target message exists.
            vm.files.forward(target)
        }
        return vm
    }

    /** Novo e-mail, opcionalmente pré-preenchido por um link `mailto:`. */
    fun forNew(host: ComposerHost, account: Account?, prefill: MailtoLink? = null): ComposerViewModel {
        // Without an explicit account, the first loaded one is used. If there are none, accountId
        // stays null.
        val acc = account ?: host.app.accounts.value.firstOrNull()
        val state = ComposerState(
            clientUuid = Uuid.random().toString(),
            mode = ComposeMode.New,
            threadId = null,
            replyToMessageId = null,
            accountId = acc?.id,
            to = prefill?.to ?: "",
            cc = prefill?.cc ?: "",
            showCc = !prefill?.cc.isNullOrBlank(),
            subject = prefill?.subject ?: "",
        )
        // Ponto de entrada HTML: o corpo do deep link (texto) vira HTML ANTES do editor.
        // Sem corpo, o documento começa vazio ("").
        val body = prefill?.body?.takeIf { it.isNotBlank() }?.let { SendHtml.fromText(it) } ?: ""
        return ComposerViewModel(host, state, ComposerStart.Fresh(userHtml = body, quote = null), detail = null)
    }

    /**
     * Reabre um rascunho salvo.
     *
     * Rascunho [DraftContent.Document]: carrega o HTML salvo como está ([ComposerStart.Saved]).
     * Rascunho [DraftContent.Legacy]: o texto vira HTML ([legacyHtml]), a mensagem citada vira quote
     * e `noSignature` decide entre [SignatureChoice.None] e [SignatureChoice.Always].
     */
    fun fromDraft(host: ComposerHost, draft: DraftRepository.LocalDraft): ComposerViewModel {
        val p = draft.payload
        // O detalhe da thread pode já estar em cache (aberto antes) — usa-o para os metadados da msg citada.
        val cached = draft.threadId?.let { host.app.inbox.cachedDetail(it) }
        // Decompõe o formato UMA vez: conteúdo e quote do legado vêm do mesmo union.
        val content = DraftContent.of(p)
        // Null for Document drafts, so quotedMessageId below falls back to the payload value.
        val legacy = content as? DraftContent.Legacy
        val mode = ComposeMode.of(p.mode)
        val state = ComposerState(
            clientUuid = draft.clientUuid,
            mode = mode,
            threadId = draft.threadId,
            replyToMessageId = p.replyToMessageId,
            accountId = draft.accountId,
            to = p.to,
            cc = p.cc,
            bcc = p.bcc,
            showCc = p.cc.isNotBlank() || p.bcc.isNotBlank(),
            subject = p.subject,
            // Legado: o id citado do conteúdo tem precedência sobre o do payload.
            quotedMessageId = legacy?.quotedMessageId ?: p.quotedMessageId,
        )
        val start: ComposerStart = when (content) {
            is DraftContent.Document -> ComposerStart.Saved(html = content.html)
            is DraftContent.Legacy -> {
                // The quote comes only from the cached detail. If the thread is not cached or the
                // message is missing, it is null here and is resolved later.
                val quote = content.quotedMessageId?.let { id ->
                    cached?.messages?.firstOrNull { it.id == id }?.let { quoteOf(host, it, mode) }
                }
                // Só um NoSig real (`noSignature`) deixa o rascunho sem assinatura.
                val sigChoice = if (content.noSignature) SignatureChoice.None else SignatureChoice.Always
                ComposerStart.Fresh(userHtml = legacyHtml(content), quote = quote, signature = sigChoice)
            }
        }
        val vm = ComposerViewModel(
            host, state, start, detail = cached, stored = true,
        )
        // Mensagem citada num thread ainda não cacheado: completa o quote ao chegar (sem bloquear a
        // abertura do editor). Só para legado (docs salvos já não referenciam quote).
        val legacyQuotedId = legacy?.quotedMessageId
        // Fetch only for a legacy draft whose quoted id could not be resolved from the cache and
        // whose thread id is known. A cached thread that lacks the message still triggers the
        // fetch.
        if (legacyQuotedId != null && (start as? ComposerStart.Fresh)?.quote == null &&
            draft.threadId != null
        ) {
            // The lookup is by the quoted id. If the fetched thread does not contain it, the
            // lambda yields null and the draft stays without a quote.
            vm.fetchQuote(draft.threadId) { d ->
                d.messages.firstOrNull { it.id == legacyQuotedId }?.let { quoteOf(host, it, mode) }
            }
        }
        return vm
    }

    /**
     * Transição legado→editor: texto vazio vira corpo vazio; Markdown usa [RichMarkdown.toHtml];
     * texto simples vira paragrafação literal ([SendHtml.fromText]).
     */
    private fun legacyHtml(content: DraftContent.Legacy): String = when {
        // Blank is checked first, so whitespace-only text yields "" instead of going through
        // Markdown or text conversion.
        content.text.isBlank() -> ""
        content.isMarkdown -> RichMarkdown.toHtml(content.text)
        else -> SendHtml.fromText(content.text)
    }

    /**
     * The same builder serves replies and forwards. Only the forward flag and the platform date
     * format differ per call.
     */
    private fun quoteOf(host: ComposerHost, m: Message, mode: ComposeMode): QuotedMessage {
        return QuotedMessage.of(
            m = m,
            forward = mode == ComposeMode.Forward,
            date = host.platform.formatDateTime(m.date),
        )
    }
}
