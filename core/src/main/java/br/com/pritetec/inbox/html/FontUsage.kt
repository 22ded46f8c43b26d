/*
 * Walks an HTML body with HtmlReader while keeping a stack of open elements. Each text run's
 * letters and digits are added to the size and to the family of the innermost open frame that
 * carries one. The totals then name a size or family only when it covers more than half of those
 * characters.
 */
package br.com.pritetec.inbox.html

/**
 * Conta as letras de um e-mail por tamanho e por família de tipo de letra.
 *
 * @see FontNormalizer
 */
internal class FontUsage {
    private val sizes = linkedMapOf<Int, Int>()
    private val families = linkedMapOf<String, Int>()

    // Tamanho que, somado aos tamanhos vizinhos, cobre mais de metade das letras.
    fun dominantSize(): Int? {
        val total = sizes.values.sum()
        // With sizes {16:60, 17:10, 13:40}, near(16) and near(17) are both 70, so the first key,
        // 16, wins the tie. Since 140 is greater than 110, 16 is returned.
        val best = sizes.keys.maxByOrNull { near(it) } ?: return null
        return if (near(best) * 2 > total) best else null
    }

    // Letras escritas em tamanhos a 1 px ou menos de px.
    private fun near(px: Int): Int = sizes.filterKeys { FontSizes.same(it, px) }.values.sum()

    fun dominantFamily(): String? = families.dominant()

    private fun <K> Map<K, Int>.dominant(): K? {
        val best = maxByOrNull { it.value } ?: return null
        // The majority must be strict, so a 50/50 split gives null.
        return if (best.value * 2 > values.sum()) best.key else null
    }

    companion object {
        fun measure(html: String): FontUsage {
            val usage = FontUsage()
            val stack = ArrayDeque<Frame>()
            val reader = HtmlReader(html)
            while (true) when (val token = reader.next() ?: break) {
                is HtmlToken.Tag -> visit(token.tag, stack)
                is HtmlToken.Text -> usage.count(html.substring(token.from, token.to), stack)
                HtmlToken.LessThan -> Unit
            }
            return usage
        }

        private val VOID = setOf(
            "img", "br", "hr", "meta", "link", "input", "col", "area", "base", "wbr", "source",
        )

        private fun visit(tag: HtmlTag, stack: ArrayDeque<Frame>) {
            if (tag.closing) {
                // A closing tag pops every frame down to its last match, which also drops inner
                // frames that were never closed. An unmatched closing tag changes nothing.
                val i = stack.indexOfLast { it.name == tag.name }
                if (i >= 0) while (stack.size > i) stack.removeLast()
                return
            }
            // These tags are never closed, so pushing them would leave frames on the stack.
            if (tag.selfClosing || tag.name in VOID) return
            stack.addLast(Frame.of(tag))
        }
    }

    private fun count(text: String, stack: ArrayDeque<Frame>) {
        // Runs of only spaces or punctuation count nothing.
        val letters = text.count { it.isLetterOrDigit() }
        if (letters == 0) return
        stack.lastOrNull { it.size != null }?.size?.let { sizes[it] = (sizes[it] ?: 0) + letters }
        stack.lastOrNull { it.family != null }?.family?.let { families[it] = (families[it] ?: 0) + letters }
    }
}
