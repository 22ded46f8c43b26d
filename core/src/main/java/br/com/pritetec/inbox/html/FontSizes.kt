/*
 * Converts CSS font sizes and legacy font size attributes to whole pixels so that two sizes can be
 * compared with a 1 px tolerance. Keywords map to fixed pixel counts, while numbers are scaled by
 * their unit, with em, rem and % measured against a 16 px base.
 */
package br.com.pritetec.inbox.html

/**
 * Tamanhos de tipo de letra.
 *
 * @see FontUsage
 */
object FontSizes {

    private val KEYWORDS = mapOf(
        "xx-small" to 9, "x-small" to 10, "small" to 13, "medium" to 16,
        "large" to 18, "x-large" to 24, "xx-large" to 32, "xxx-large" to 48,
    )

    private val FONT_ATTR = listOf(10, 13, 16, 18, 24, 32, 48)

    /**
     * A number without a unit does not match, so "12" gives null.
     */
    private val number = Regex("""^(\d+(?:\.\d+)?)(px|pt|em|rem|%)$""")

    fun cssPx(raw: String): Int? {
        val v = raw.lowercase().replace("!important", "").replace(Regex("\\s+"), "")
        KEYWORDS[v]?.let { return it }
        val m = number.matchEntire(v) ?: return null
        val n = m.groupValues[1].toDouble()
        val px = when (m.groupValues[2]) {
            "pt" -> n * 4.0 / 3.0
            "em", "rem" -> n * 16.0
            "%" -> n * 16.0 / 100.0
            else -> n
        }
        // For example, 1.2em becomes 19.2 px and rounds to 19, and 12pt becomes 16.
        return Math.rint(px).toInt()
    }

    /**
     * Only 1 to 7 are accepted, so size 3 gives 16 px, while 0 or 8 give null.
     */
    fun fontAttrPx(raw: String): Int? = raw.trim().toIntOrNull()
        ?.takeIf { it in 1..7 }?.let { FONT_ATTR[it - 1] }

    /** Duas medidas contam por a mesma com 1 px de tolerância. */
    fun same(a: Int?, b: Int?): Boolean = a != null && b != null && kotlin.math.abs(a - b) <= 1
}
