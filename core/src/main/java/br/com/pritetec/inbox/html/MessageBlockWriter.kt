/*
 * Builds one conversation message's HTML by appending it to a shared StringBuilder, so blocks come
 * out in the order the caller writes them. message emits a collapsible details element with
 * summary row, recipient header and body, while single emits a plain div with only an optional
 * delivery badge and the body. Both paths finish in content, which adds the blocked-images notice,
 * the body wrapped in scope and body divs, and the attachment list. Badges come from the delivery
 * map keyed by message id, and text taken from the message goes through esc while the sanitized
 * body is appended unchanged.
 */
package br.com.pritetec.inbox.html

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.AttachmentInfo
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.editor.AttachmentPolicy
import br.com.pritetec.inbox.send.DeliveryBadge
import br.com.pritetec.inbox.send.formatBytes

/**
 * Gera o HTML de um bloco de conversa (um `<details>` expansível ou um bloco
 * único). É uma classe com o `StringBuilder` de destino e os campos comuns
 * (mapa de entrega, formatador de data, tema) para não passar tudo por parâmetro
 * a cada método.
 */
internal class MessageBlockWriter(
	private val out: StringBuilder,
	private val delivery: Map<Long, DeliveryBadge>,
	private val formatDate: (String) -> String,
	private val theme: MailTheme,
	private val imagesNotice: Boolean // faixa "imagens remotas bloqueadas"
) {

	private fun esc(s: String) = HtmlEscape.escape(s)
	private fun addresses(list: List<Address>) =
		list.joinToString(", ") { esc(it.display()) }

	/**
	 * The order summary, head, content is required because HTML only treats summary as the toggle
	 * when it is the first child of details; open makes the block start expanded.
	 */
	fun message(m: Message, body: DisplayHtml.Sanitized, imagesAllowed: Boolean, open: Boolean) {
		out.append("<details class=\"wes-msg ").append(classes(m)).append("\" id=\"")
			.append(ConversationDocuments.blockId(m.id)).append('"')
		if (open) out.append(" open")
		out.append('>')
		summary(m)
		head(m)
		content(m, body, imagesAllowed)
		out.append("</details>")
	}

	/** Bloco único: sem o resumo e sem o cabeçalho Para/Cc/ações. */
	fun single(m: Message, body: DisplayHtml.Sanitized, imagesAllowed: Boolean) {
		out.append("<div class=\"wes-msg wes-single ").append(classes(m)).append("\" id=\"")
			.append(ConversationDocuments.blockId(m.id)).append("\">")
		// A message with no entry in the delivery map gets no meta div at all.
		delivery[m.id]?.let {
			out.append("<div class=\"wes-single-meta\">") ; badge(it); out.append("</div>")
		}
		content(m, body, imagesAllowed)
		out.append("</div>")
	}

	/**
	 * Any direction other than "out", null included, counts as incoming; an outgoing unread
	 * message yields "wes-out wes-unread".
	 */
	private fun classes(m: Message): String =
		(if (m.direction == "out") "wes-out" else "wes-in") +
			(if (ConversationDocuments.isUnread(m)) " wes-unread" else "")

	private fun content(m: Message, body: DisplayHtml.Sanitized, imagesAllowed: Boolean) {
		// The notice appears only when the body has remote images, they are not allowed for this
		// message, and the constructor flag enabled notices.
		if (body.remoteImages.isNotEmpty() && !imagesAllowed && imagesNotice) {
			imagesNotice(m.id, body.remoteImages.size)
		}
		// An empty class from MailDarkMode means no extra class is written, which the next append
		// checks.
		val dark = MailDarkMode.bodyClass(theme, m.bodyHtml.isNullOrBlank(), body.html)
		out.append("<div class=\"wes-scope\"><div class=\"wes-body")
			.append(if (dark.isEmpty()) "" else " $dark").append("\" id=\"")
			.append(ConversationDocuments.scopeId(m.id)).append("\">")
		out.append(body.html)
		out.append("</div></div>")
		// Imagens embutidas (inline com Content-ID) ficam de fora da lista;
		// aqui ficam só os anexos de verdade.
		val files = m.attachments.filterNot { it.inline && it.contentId != null }
		// With no real attachments the whole attachment section is omitted.
		if (files.isNotEmpty()) attachments(files)
	}

	private fun summary(m: Message) {
		val from = m.from
		out.append("<summary class=\"wes-sum\">")
		// The elvis only falls back on null, so a non-null but blank short name gives '?' instead
		// of using the address; a name "  ana" gives 'A'.
		val initial = (from?.shortName() ?: from?.address ?: "").trim().firstOrNull()
			?.uppercaseChar() ?: '?'
		out.append("<span class=\"").append(ConversationCss.avatarClass(from?.address))
			.append("\">").append(esc(initial.toString())).append("</span>")
		out.append("<span class=\"wes-from\">").append(esc(from?.shortName() ?: "(sem remetente)"))
			.append("</span>")
		// The bracketed address is shown only when the sender has a non-blank name.
		if (from != null && !from.name.isNullOrBlank())
			out.append("<span class=\"wes-addr\">&lt;").append(esc(from.address)).append("&gt;</span>")
		out.append("<span class=\"wes-snippet\">").append(esc(ConversationDocuments.snippet(m)))
			.append("</span>")
		delivery[m.id]?.let { badge(it) }
		out.append("<span class=\"wes-date\">").append(esc(formatDate(m.date)))
			.append("</span></summary>")
	}

	private fun badge(b: DeliveryBadge) {
		out.append("<span class=\"wes-delivery").append(if (b.isError) " wes-delivery-err" else "")
			.append("\" title=\"").append(esc(b.tip)).append("\">").append(esc(b.label)).append("</span>")
	}

	private fun head(m: Message) {
		out.append("<div class=\"wes-head\">")
		// An empty To list is shown as a dash rather than an empty line.
		val toText = addresses(m.to).ifEmpty { "—" }
		out.append("<div><span class=\"wes-label\">Para:</span> ").append(toText).append("</div>")
		if (m.cc.isNotEmpty())
			out.append("<div><span class=\"wes-label\">Cc:</span> ").append(addresses(m.cc)).append("</div>")
		if (m.replyTo.isNotEmpty() &&
			m.replyTo.map { it.address.lowercase() } != listOfNotNull(m.from?.address?.lowercase())
		)
			out.append("<div><span class=\"wes-label\">Responder a:</span> ")
				.append(addresses(m.replyTo)).append("</div>")
		out.append("<div class=\"wes-actions\">")
		out.append("<a href=\"").append(ConversationAction.reply(m.id)).append("\">Responder</a>")
		out.append("<a href=\"").append(ConversationAction.replyAll(m.id)).append("\">Responder a todos</a>")
		out.append("<a href=\"").append(ConversationAction.forward(m.id)).append("\">Encaminhar</a>")
		out.append("</div></div>")
	}

	private fun imagesNotice(messageId: Long, remoteCount: Int) {
		out.append("<div class=\"wes-images\">").append(DocIcons.image).append(' ')
			.append(remoteCount)
		// Picks singular text only for exactly one image, so 3 gives "3 imagens remotas
		// bloqueadas".
		out.append(if (remoteCount == 1) " imagem remota bloqueada" else " imagens remotas bloqueadas")
		out.append(" <a href=\"").append(ConversationAction.loadImages(messageId))
			.append("\">Carregar imagens</a></div>")
	}

	/** Lista de anexos com total de tamanho; clique = ver aqui,
		 Ctrl+clique = abrir no programa do sistema. */
	private fun attachments(files: List<AttachmentInfo>) {
		// The header total covers only the files passed in, so inline images with a Content-ID do
		// not add to it.
		val total = files.sumOf { it.size }
		out.append("<div class=\"wes-atts\"><div class=\"wes-atts-head\">")
			.append(DocIcons.paperclip).append(' ')
			.append(if (files.size == 1) "1 anexo" else "${files.size} anexos")
			.append(" <small>· ").append(esc(formatBytes(total))).append("</small></div>")
		out.append("<div class=\"wes-atts-grid\">")
		files.forEach { attachment(it) }
		out.append("</div><div class=\"wes-atts-tip\">")
			.append("Clique para ver aqui · Ctrl+clique abre no programa do sistema · ")
			.append("▾ ou botão direito: abrir fora e salvar")
			.append("</div></div>")
	}

	/** Card do anexo: selo por tipo, nome, tamanho e menu; aviso de risco quando houver. */
	private fun attachment(att: AttachmentInfo) {
		val name = AttachmentPolicy.displayName(att.filename)
		val warning = AttachmentPolicy.warningText(att.filename, att.mime)
		val kind = MediaKind.of(att.filename, att.mime)
		// A warning marks the card with wes-risk and adds a warning div right after the card,
		// inside the same grid.
		out.append("<div class=\"wes-att").append(if (warning != null) " wes-risk" else "")
			.append("\">")
		out.append("<a class=\"wes-att-main\" title=\"").append(esc(name))
			.append("\" href=\"").append(ConversationAction.viewAttachment(att.id)).append("\">")
		out.append("<span class=\"wes-att-kind ").append(kind.cssClass).append("\">")
			.append(kind.badge).append("</span>")
		out.append("<span class=\"wes-att-text\"><span class=\"wes-att-name\">")
			.append(esc(name)).append("</span>")
		out.append("<span class=\"wes-att-size\">").append(esc(formatBytes(att.size)))
			.append("</span></span></a>")
		out.append("<a class=\"wes-att-menu\" href=\"")
			.append(ConversationAction.attachmentMenu(att.id)).append("\">\u25be</a>")
		out.append("</div>")
		if (warning != null) {
			out.append("<div class=\"wes-att-warn\">").append(esc(warning)).append("</div>")
		}
	}

}
