package br.com.pritetec.inbox.html

import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.ReplyOrder
import br.com.pritetec.inbox.send.DeliveryBadge

/**
 * Compositor do palco (`html/`) de uma conversa: a pilha de cartões das mensagens.
 *
 * Puro (strings), portável, testável no JVM — mesmo padrão do `MailDocuments`.
 */
object ConversationDocuments {

    /** Âncora estável de um bloco de mensagem. */
    fun blockId(messageId: Long): String = "wes-msg-$messageId"

    /** Escopo da mensagem no CSS dos blocos. */
    fun scopeId(messageId: Long): String = "m$messageId"

    /** Mensagem não lida: ainda não lida localmente (Seen) e veio do outro lado. */
    fun isUnread(m: Message): Boolean = m.direction == "in" && m.flags.none { it.equals("\\Seen", true) }

    /** Ordem de resposta (antigo→recente). */
    fun chronological(messages: List<Message>): List<Message> = ReplyOrder.of(messages)

    /** Quais começam abertas: as não lidas e a mais recente. */
    fun defaultOpen(messages: List<Message>): Set<Long> {
        val ordered = chronological(messages)
        // The set drops the duplicate when the newest message is also unread; an empty list yields
        // an empty set.
        return (ordered.filter(::isUnread).map(Message::id) +
            listOfNotNull(ordered.lastOrNull()?.id)).toSet()
    }

    fun build(
        messages: List<Message>,
        imagesAllowed: Set<Long>,
        open: Set<Long> = defaultOpen(messages),
        theme: ConversationTheme = ConversationTheme(),
        delivery: Map<Long, DeliveryBadge> = emptyMap(),
        formatDate: (String) -> String = { it },
        imagesNotice: Boolean = true,
    ): ConversationDocument {
        val ordered = chronological(messages)
        val counts = mutableMapOf<Long, Int>()
        var allowed = false
        val body = buildString {
            val writer = MessageBlockWriter(
                this,
                delivery,
                formatDate,
                theme.mail,
                imagesNotice,
            )
            ordered.forEach { m ->
                val images = m.id in imagesAllowed
                // Corpo sanitizado e escopado pela mensagem.
                val extraction = MailDocuments.body(
                    m.bodyHtml,
                    m.bodyText,
                    images,
                    scopeId(m.id),
                )
                val remoteCount = extraction.remoteImages.size
                // Messages without remote images get no entry, so a missing key means zero.
                if (remoteCount > 0) counts[m.id] = remoteCount
                // One message with images allowed and at least one remote image is enough to turn
                // on the page-wide flag handed to csp.
                if (images && remoteCount > 0) allowed = true
                // Mensagem única: nada a colapsar. Pilha: abertura dada por `open`.
                if (ordered.size == 1) writer.single(m, extraction, images) else writer.message(m, extraction, images, m.id in open)
            }
        }
        val html = MailDocuments.page(
            MailDocuments.csp(allowed),
            ConversationCss.css(theme),
            "<div class=\"wes-conv\">$body</div>",
        )
        // ids vêm na ordem do documento.
        return ConversationDocument(html, counts, allowed, ordered.map(Message::id))
    }

    /** Trecho de uma linha para o cabeçalho recolhido. */
    fun snippet(m: Message, max: Int = 160): String {
        // A blank plain-text body falls back to the HTML snippet; with neither body the snippet is
        // empty.
        val text = m.bodyText?.takeIf(String::isNotBlank)?.let(HtmlText::collapseSpaces)
            ?: HtmlText.collapseSpaces(m.bodyHtml?.let(HtmlText::snippetText).orEmpty())
        // Trimming before take keeps leading whitespace from using up max.
        return text.trim().take(max)
    }
}
