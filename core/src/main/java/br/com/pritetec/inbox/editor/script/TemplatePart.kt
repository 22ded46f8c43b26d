/*
 * Pieces that a template body splits into. Expr and Block hold their span's code and its number
 * among the code spans.
 */
package br.com.pritetec.inbox.editor.script

sealed interface TemplatePart {

    /** Literal HTML. */
    data class Text(val html: String) : TemplatePart

    /** A `{= }` span. */
    data class Expr(val code: String, val number: Int) : TemplatePart

    /** A `{% %}` span. */
    data class Block(val code: String, val number: Int) : TemplatePart
}
