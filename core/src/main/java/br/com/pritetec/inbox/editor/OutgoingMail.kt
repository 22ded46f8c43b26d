package br.com.pritetec.inbox.editor

import br.com.pritetec.inbox.html.HtmlText
import br.com.pritetec.inbox.html.RenderedSignature
import br.com.pritetec.inbox.html.SendHtml

/**
 * Composição do envio: junta o que o usuário escreveu com a assinatura e, quando houver, a
 * mensagem citada (“Em <data>, <remetente> escreveu:”) ou o bloco de encaminhamento. As partes
 * viram o HTML e a alternativa em texto simples.
 */
object OutgoingMail {

    data class Body(val html: String, val text: String)

    // Parágrafos ou divs vazios (só espaços, <br> ou &nbsp;) no início do documento.
    private val leadingEmptyLines = Regex(
        "^(?:\\s*<(p|div)>(?:\\s|<br\\s*/?>|&nbsp;)*</\\1>)+\\s*",
        RegexOption.IGNORE_CASE
    )

    // A partir de um corpo que já tem HTML e texto simples.
    fun build(
        userBody: Body,
        signature: RenderedSignature?,
        quote: QuotedMessage?
    ): Body {
        /**
         * Normalized and trimmed so trailing whitespace adds no blank lines before the signature,
         * and a body of only spaces counts as blank below.
         */
        val userText = userBody.text.replace("\r\n", "\n").trimEnd()
        /**
         * An empty signature counts as absent: no empty wrapper div and no extra paragraph in the
         * text.
         */
        val sig = signature?.takeIf { !it.isEmpty }
        val html = buildString {
            append(userBody.html)
            if (sig != null) {
                append("""<div class="wes-signature">""")
                append(sig.html)
                append("</div>")
            }
            if (quote != null) {
                // Each header line is escaped on its own, then joined with <br>, so subject or
                // names cannot add markup and the line breaks survive.
                val header = quote.header.lines().joinToString("<br>") { SendHtml.escape(it) }
                if (quote.forward) {
                    append("""<div class="wes-forward"><p>""").append(header).append("</p>")
                    append(quote.html).append("</div>")
                } else {
                    append("""<div class="wes-quote"><p>""").append(header).append("</p>")
                    append("""<blockquote type="cite">""").append(quote.html).append("</blockquote></div>")
                }
            }
        }
        val text = buildList {
            // Blank user text is skipped so the text never starts with a separator. With only a
            // signature "X", the text is just "X".
            if (userText.isNotBlank()) add(userText)
            sig?.let { add(it.text) }
            if (quote != null) add(quote.header + "\n\n" + quote.quotedText())
        }.joinToString("\n\n")
        return Body(html, text)
    }

    // A partir do documento do editor: sanitiza para envio e tira as linhas vazias do início.
    fun fromDocument(documentHtml: String): Body {
        val html = SendHtml.sanitize(documentHtml, SendHtml.Policy.AUTHORED)
            .replace(leadingEmptyLines, "")
        return Body(html = html, text = HtmlText.toQuotedPlainText(html))
    }

    // Só texto (sem edição de HTML): envelopa o texto em HTML.
    fun build(
        userText: String,
        signature: RenderedSignature?,
        quote: QuotedMessage?
    ): Body {
        val userText = userText.replace("\r\n", "\n").trimEnd()
        // The same normalized text feeds both the HTML and the plain version.
        return build(Body(SendHtml.fromText(userText), userText), signature, quote)
    }

}
