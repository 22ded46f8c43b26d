package br.com.pritetec.inbox.html

sealed class HtmlToken {
    /** Intervalo [from,to) de texto no HTML original. */
    class Text(val from: Int, val to: Int) : HtmlToken()
    class Tag(val tag: HtmlTag) : HtmlToken()
    /** '<' que nao abre uma tag valida. */
    object LessThan : HtmlToken()
}

/**
 * Names are lowercased; values stay raw, not entity-decoded, with duplicates kept in order.
 */
class HtmlTag(val name: String, val closing: Boolean, val attrs: List<Pair<String, String?>>, val selfClosing: Boolean)
