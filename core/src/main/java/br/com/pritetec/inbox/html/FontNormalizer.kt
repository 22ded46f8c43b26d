package br.com.pritetec.inbox.html

/**
 * Uniformiza o tipo de letra de um corpo de e-mail.
 *
 * @see FontUsage
 */
object FontNormalizer {

    fun normalize(html: String): String {
        // With no "font" anywhere, in any case, there is no font-size, font-family or <font> tag
        // to strip, so the text comes back untouched.
        if (!html.contains("font", ignoreCase = true)) return html
        val usage = FontUsage.measure(html)
        val size = usage.dominantSize()
        val family = usage.dominantFamily()
        if (size == null && family == null) return html

        // Um style="..." pode trazer várias declarações ("font-size:1.2em;color:
        // red"). Só se remove cada declaração de tipo de letra cujo valor repete o
        // dominante; as demais ficam. Se não sobrar nada, o style desaparece.
        val styled = styleAttr.replace(html) { m ->
            val css = protect(m.groupValues[3])
                .split(';')
                .filterNot { declaration ->
                    val parts = declaration.split(':', limit = 2)
                    // A declaration with no colon, such as the empty piece after a final ";", gets
                    // an empty value, which never matches and is kept.
                    val prop = parts[0].trim().lowercase()
                    val value = parts.getOrElse(1) { "" }
                    (prop == "font-size" && size != null && FontSizes.same(FontSizes.cssPx(value), size)) ||
                            (prop == "font-family" && family != null && familyValue(value) == family)
                }
                .joinToString(";")
                .trim()
            // The original quote is reused on both sides. A value emptied here becomes style="",
            // which the last step removes.
            m.groupValues[1] + m.groupValues[2] + unprotect(css) + m.groupValues[2]
        }

        // Nas etiquetas <font>, retiram-se os atributos size e face que repetem
        // o tamanho ou a família dominantes.
        val fonts = Regex("(?i)<font\\b[^>]*>").replace(styled) { m ->
            var tag = m.value
            if (size != null) {
                tag = fontSizeAttr.replace(tag) { a ->
                    if (FontSizes.same(FontSizes.fontAttrPx(a.groupValues[2]), size)) "" else a.value
                }
            }
            if (family != null) {
                tag = fontFaceAttr.replace(tag) { a ->
                    if (familyValue(a.groupValues[2]) == family) "" else a.value
                }
            }
            tag
        }

        // This also drops style attributes that were already empty before normalizing.
        return emptyStyle.replace(fonts, "")
    }

    private val styleAttr = Regex("""(?i)(\sstyle\s*=\s*)(["'])(.*?)\2""")
    private val fontSizeAttr = Regex("""(?i)\ssize\s*=\s*(["']?)([^"'\s>]+)\1""")
    private val fontFaceAttr = Regex("""(?i)\sface\s*=\s*(["'])(.*?)\1""")
    private val emptyStyle = Regex("""(?i)\sstyle\s*=\s*(["'])\s*\1""")

    /**
     * Entidades de aspas que se trocam por marcadores antes de cortar o style
     * por ";", porque cada entidade traz um ";" que partiria a declaração ao
     * meio. [unprotect] repõe-nas.
     */
    private val QUOTE_ENTITIES = listOf(
        "&quot;" to '\u0001', "&#39;" to '\u0002', "&apos;" to '\u0003', "&#34;" to '\u0004',
    )

    private fun protect(css: String): String =
        QUOTE_ENTITIES.fold(css) { acc, (e, mark) -> acc.replace(e, mark.toString(), true) }

    /**
     * Entities come back in lowercase, whatever their case was before protect.
     */
    private fun unprotect(css: String): String =
        QUOTE_ENTITIES.fold(css) { acc, (e, mark) -> acc.replace(mark.toString(), e, false) }

    /** Valor de `font-family` ou `face` em minúsculas, sem aspas nem `!important`, com as vírgulas sem espaços. */
    internal fun familyValue(raw: String): String =
        raw.lowercase()
            .replace("!important", "")
            .replace("&quot;", "")
            .replace(Regex("[\"'\u0001-\u0004]"), "") // aspas e os marcadores de protect
            .replace(Regex("\\s*,\\s*"), ",")
            .trim()
}
