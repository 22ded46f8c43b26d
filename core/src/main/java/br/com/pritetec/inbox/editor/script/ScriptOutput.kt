package br.com.pritetec.inbox.editor.script

/**
 * One item of block output, kept in the order it was written.
 */
sealed interface ScriptOutput {
    /** Texto escrito pelo código com escreva. */
    data class Text(val text: String) : ScriptOutput

    /** HTML escrito pelo código com escrevaHtml. */
    data class Html(val html: String) : ScriptOutput
}
