package br.com.pritetec.inbox.html

/** A token of a pass over HTML markup. */
internal sealed interface HtmlToken {
    /**
     * Text holds start and end offsets into the source, not the characters.
     */
    class Text(val from: Int, val to: Int) : HtmlToken
    class Tag(val tag: HtmlTag) : HtmlToken

    // A lone `<`.
    data object LessThan : HtmlToken
}
