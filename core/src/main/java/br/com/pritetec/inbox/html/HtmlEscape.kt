package br.com.pritetec.inbox.html

/**
 * Escape de texto para HTML e decodificacao de entidades HTML.
 */
object HtmlEscape {
    /**
     * Escaping is per character, so '&' is never escaped twice; apostrophe=false leaves ' as is.
     */
    fun escape(text: String, apostrophe: Boolean = true): String {
        val sb = StringBuilder(text.length)
        for (c in text) {
            when {
                c == '&' -> sb.append("&amp;")
                c == '<' -> sb.append("&lt;")
                c == '>' -> sb.append("&gt;")
                c == '"' -> sb.append("&quot;")
                c == '\'' && apostrophe -> sb.append("&#39;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    private val ENTITY = Regex("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+);")

    /**
     * Lookup is case-sensitive, so &AMP; is not decoded.
     */
    private val NAMED = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
        "aacute" to "á", "eacute" to "é", "iacute" to "í", "oacute" to "ó", "uacute" to "ú",
        "atilde" to "ã", "otilde" to "õ", "ccedil" to "ç", "acirc" to "â", "ecirc" to "ê",
        "ocirc" to "ô", "agrave" to "à",
        "Aacute" to "Á", "Eacute" to "É", "Ccedil" to "Ç", "Atilde" to "Ã",
    )

    /** Decodifica entidades nomeadas, decimais e hexadecimais; referencias
     *  desconhecidas ou invalidas ficam como estao. */
    fun decodeEntities(s: String): String = ENTITY.replace(s) { m ->
        val e = m.groupValues[1]
        when {
            e.startsWith("#x") || e.startsWith("#X") ->
                e.drop(2).toIntOrNull(16)?.let(::codePointToString)
            // A decimal reference with hex letters, like &#1a;, fails toIntOrNull and stays as
            // written.
            e.startsWith("#") ->
                e.drop(1).toIntOrNull()?.let(::codePointToString)
            else -> NAMED[e]
        } ?: m.value
    }

    /**
     * Example: 0x1F600 gives v=0xF600, so the pair is 0xD83D, 0xDE00.
     */
    fun codePointToString(cp: Int): String =
        if (cp < 0x10000) cp.toChar().toString()
        else {
            // Fora do BMP: par de surrogates UTF-16
            val v = cp - 0x10000
            // The high unit carries bits 10-19 of v and the low unit bits 0-9.
            charArrayOf((0xD800 + (v shr 10)).toChar(), (0xDC00 + (v and 0x3FF)).toChar()).concatToString()
        }
}
