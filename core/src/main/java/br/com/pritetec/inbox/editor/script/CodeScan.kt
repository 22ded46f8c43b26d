package br.com.pritetec.inbox.editor.script

/**
 * Lê o código de uma expressão `{= … }` um caractere por vez e diz qual `}` a fecha:
 * chaves dentro de strings ('…', "…", `…`) ou abertas pelo próprio código não contam.
 */
internal class CodeScan {
    private var depth = 0
    private var quote: Char? = null
    private var escaped = false

    /** `true` quando [c] é a `}` que fecha a expressão. */
    fun closes(c: Char): Boolean {
        val q = quote
        if (q != null) {
            when {
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == q -> quote = null
            }
            return false
        }
        when (c) {
            '\'', '"', '`' -> quote = c
            '{' -> depth++
            '}' -> if (depth == 0) return true else depth--
        }
        return false
    }
}
