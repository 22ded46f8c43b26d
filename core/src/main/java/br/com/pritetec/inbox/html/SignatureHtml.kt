package br.com.pritetec.inbox.html

/**
 * O modo HTML completo: a assinatura é HTML de verdade, com as variáveis `{…}` conhecidas expandidas (e
 * escapadas), limpa pelo SendHtml AUTHORED e com as fontes normalizadas pelo [FontNormalizer].
 * Usado por [SignatureFormat.render] quando [SignatureFormat.looksLikeHtml] detecta tags.
 */
object SignatureHtml {

    /** Monta o cartão HTML-completo + texto puro: expande as variáveis, normaliza a fonte, limpa e deriva o texto puro. */
    fun render(template: String, vars: SignatureVariables): RenderedSignature {
        // Variables are expanded before normalizing and sanitizing, so inserted values go through
        // both steps.
        val html = SignatureFormat.variable.replace(template) { m ->
            val key = m.groupValues[1]
            // Values are escaped as text. A missing known value becomes empty, and an unknown
            // `{x}` stays as written.
            if (SignatureFormat.isKnown(key)) HtmlEscape.escape(vars.valueOf(key).orEmpty(), false) else m.value
        }
        val clean = SendHtml.sanitize(FontNormalizer.normalize(html), SendHtml.Policy.AUTHORED, false)
        // The plain text comes from the sanitized HTML, so both versions carry the same content.
        return RenderedSignature(clean, HtmlText.toPlainText(clean))
    }

}
