package br.com.pritetec.inbox.html

/**
 * Monta o documento HTML autocontido do WebView de corpo de e-mail.
 *
 * A Content-Security-Policy usa `default-src 'none'`, bloqueando script,
 * iframe, frame, `<object>`, fonte, conexão e mídia externa.
 *
 * Imagens remotas só carregam com [imagesAllowed] e quando o corpo tem alguma;
 * a quantidade delas vai em [MailDocument.remoteImages].
 */
object MailDocuments {

    /** Id do container raiz do corpo. */
    const val ROOT_ID = "wes-root"

    const val CSP_BLOCKED =
        "default-src 'none'; img-src data:; style-src 'unsafe-inline'; font-src data:"
    const val CSP_IMAGES =
        "default-src 'none'; img-src data: https: http:; style-src 'unsafe-inline'; font-src data:"

    const val FONT_STACK =
        "\"Segoe UI\",system-ui,Roboto,\"Noto Sans\",Arial,sans-serif"

    // Bloco de texto simples em fonte monoespaçada, quebrando linhas longas.
    const val PLAIN_TEXT_CSS =
        "pre.wes-text{white-space:pre-wrap;overflow-wrap:break-word;word-wrap:break-word;" +
            "margin:0;font-family:Consolas,\"DejaVu Sans Mono\",\"Liberation Mono\",monospace;" +
            "font-size:13px}"

    private val urlInText = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)

    /**
     * @param html Corpo HTML cru do provider (ou null).
     * @param text Corpo em texto puro, ou null.
     * @param imagesAllowed Se imagens remotas (`http(s):`) podem carregar.
     * @param theme Cores e modo claro/escuro.
     */
    fun build(
        html: String?,
        text: String?,
        imagesAllowed: Boolean,
        theme: MailTheme = MailTheme(),
    ): MailDocument {
        // This is decided from the raw HTML, so a body whose sanitization fails still reports
        // plainText as false.
        val plainOnly = html.isNullOrBlank()
        val sanitized = body(html, text, imagesAllowed)
        // This counts every remote image that sanitization reports, whether or not they end up
        // loading.
        val remoteCount = sanitized.remoteImages.size
        // Images load only when allowed and the sanitized body reports at least one remote image;
        // otherwise the blocked policy applies even when imagesAllowed is true.
        val images = imagesAllowed && remoteCount > 0
        val darkClass = MailDarkMode.bodyClass(theme, plainOnly, sanitized.html)
        val content = "<div id=\"$ROOT_ID\"" +
            (if (darkClass.isEmpty()) "" else " class=\"$darkClass\"") +
            ">${sanitized.html}</div>"
        return MailDocument(
            html = page(csp(images), baseCss(theme), content),
            remoteImages = remoteCount,
            imagesAllowed = images,
            plainText = plainOnly,
        )
    }

    /**
     * Sanitiza o corpo HTML; sem HTML, ou se a sanitização falhar, mostra o
     * texto puro num `<pre class="wes-text">` (com a mensagem padrão quando
     * a sanitização falha e não há texto).
     *
     * @param scopeId id do container do corpo, repassado à sanitização ([DisplayHtml]).
     */
    internal fun body(html: String?, text: String?, imagesAllowed: Boolean, scopeId: String? = null): DisplayHtml.Sanitized =
        if (html.isNullOrBlank()) {
            DisplayHtml.Sanitized(
                html = "<pre class=\"wes-text\">" +
                    EmojiText.wrap(linkifyPlain(text.orEmpty())) + "</pre>",
                remoteImages = emptyList(),
            )
        } else {
            // Any exception from sanitization falls back to plain text with no remote images, so
            // the page keeps the blocked policy.
            runCatching { DisplayHtml.sanitize(html, imagesAllowed, scopeId) }.getOrElse {
                // Blank or missing text is replaced by HTML_FAILED, so the fallback block is never
                // empty.
                val safe = text?.takeIf { it.isNotBlank() }
                    ?: HTML_FAILED
                DisplayHtml.Sanitized(
                    html = "<pre class=\"wes-text\">" +
                        EmojiText.wrap(linkifyPlain(safe)) + "</pre>",
                    remoteImages = emptyList(),
                )
            }
        }

    internal fun csp(imagesAllowed: Boolean): String =
        if (imagesAllowed) CSP_IMAGES else CSP_BLOCKED

    /** Página completa com a CSP, o CSS e o conteúdo do corpo. */
    internal fun page(csp: String, css: String, content: String): String = buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
        // The policies contain only single quotes, so they fit inside the double-quoted attribute
        // without escaping.
        append("<meta http-equiv=\"Content-Security-Policy\" content=\"").append(csp).append("\">")
        append("<style>").append(css).append("</style>")
        append("</head><body>")
        append(content)
        append("</body></html>")
    }

    internal fun baseCss(t: MailTheme): String = buildString {
        append("html,body{margin:0;padding:0;background:").append(t.background)
            .append(";color:").append(t.text).append("}")
        append("body{font-family:$FONT_STACK;font-size:14px;")
        append("line-height:1.45;overflow-y:hidden;overflow-wrap:break-word;word-wrap:break-word}")
        // `flow-root` faz o container conter as margens dos filhos.
        append("#").append(ROOT_ID).append("{display:flow-root}")
        append("img{max-width:100%;height:auto}")
        append("a{color:").append(t.link).append("}")
        append("blockquote{margin:4px 0 4px 2px;padding-left:10px;border-left:2px solid ")
            .append(t.quote).append(";color:").append(t.quote).append("}")
        append(PLAIN_TEXT_CSS)
        append(".wes-emoji{font-family:\"Segoe UI Emoji\",\"Apple Color Emoji\",\"Noto Color Emoji\",sans-serif;font-style:normal;font-weight:normal}")
        // Modo escuro: acrescentado por último.
        append(MailDarkMode.css(t, t.quote))
    }

    /** Escapa o texto puro e transforma as URLs http(s) dele em links. */
    fun linkifyPlain(text: String): String {
        val out = StringBuilder(text.length + 32)
        var last = 0
        for (match in urlInText.findAll(text)) {
            val url = match.value.trimEnd { it in ".,;:!?)]}" }
            if (url.length < 9) continue
            val before = text.substring(last, match.range.first)
            out.append(HtmlEscape.escape(before))
            out.append("<a href=\"").append(HtmlEscape.escape(url)).append("\">")
                .append(HtmlEscape.escape(url)).append("</a>")
            // This advances only past the trimmed URL, so the removed punctuation is escaped with
            // the next segment.
            last = match.range.first + url.length
        }
        out.append(HtmlEscape.escape(text.substring(last)))
        return out.toString()
    }

    const val HTML_FAILED =
        "Não deu para mostrar o conteúdo deste e-mail."
}
