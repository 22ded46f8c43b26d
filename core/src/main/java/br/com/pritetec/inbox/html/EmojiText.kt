package br.com.pritetec.inbox.html

/**
 * Wraps emoji runs in `<span class="wes-emoji">` so [CSS] can give them a colour emoji font.
 * DisplaySanitizer calls this for each text token of the message.
 */
object EmojiText {

    /**
     * The selector must match the class written by [append].
     */
    const val CSS = """.wes-emoji{font-family:"Segoe UI Emoji","Apple Color Emoji","Noto Color Emoji",sans-serif;font-style:normal;font-weight:normal}"""

    /** Emoji bases: everything from U+1F000 up, plus two BMP symbol blocks. */
    fun isEmoji(cp: Int): Boolean =
        cp >= 0x1F000 ||
            cp in 0x2600..0x27BF ||   // misc symbols + dingbats
            cp in 0x2B00..0x2BFF      // misc symbols and arrows

    /** Marks that continue an emoji sequence. */
    private const val VARIATION_SELECTOR = 0xFE0F
    private const val ZERO_WIDTH_JOINER = 0x200D
    private const val KEYCAP = 0x20E3

    /** Whether [cp] belongs to the current emoji run: another base or a sequence mark. */
    private fun continues(cp: Int): Boolean =
        isEmoji(cp) ||
            cp == VARIATION_SELECTOR || cp == ZERO_WIDTH_JOINER || cp == KEYCAP

    /** Code point at [i] with the number of chars it occupies: a surrogate pair is 2 chars. */
    private fun codePointAt(src: CharSequence, i: Int, to: Int): Pair<Int, Int> {
        val c = src[i]
        // A lone high surrogate, or a pair split by `to`, is read as one char.
        if (c.isHighSurrogate() && i + 1 < to && src[i + 1].isLowSurrogate()) {
            // Example: D83D DE00 gives (0x3D shl 10) + 0x200 + 0x10000 = 0x1F600.
            return ((c.code - 0xD800) shl 10) + (src[i + 1].code - 0xDC00) + 0x10000 to 2
        }
        return c.code to 1
    }

    /** Copy `src.substring(from, to)` to [out], wrapping each EMOJI run in a span. */
    fun append(out: StringBuilder, src: CharSequence, from: Int = 0, to: Int = src.length) {
        var i = from
        while (i < to) {
            val (cp, size) = codePointAt(src, i, to)
            // Non-emoji chars are copied unchanged, including lone surrogates.
            if (!isEmoji(cp)) { out.append(src, i, i + size); i += size; continue }
            out.append("<span class=\"wes-emoji\">")
            // a run = one emoji + all following emoji and sequence marks
            while (i < to) {
                val (next, ns) = codePointAt(src, i, to)
                if (!continues(next)) break
                out.append(src, i, i + ns)
                i += ns
            }
            out.append("</span>")
        }
    }

    /** [text] with emoji spans; returned as is when it has no candidate chars. */
    fun wrap(text: String): String {
        // Every emoji base is a surrogate or lies in 0x2600..0x2BFF, so text failing this scan has
        // nothing to wrap. Text that passes may still get no span.
        val emoji = text.any { it.isSurrogate() || (it.code in 0x2600..0x2BFF) }
        if (!emoji) return text
        val out = StringBuilder()
        append(out, text)
        return out.toString()
    }
}
