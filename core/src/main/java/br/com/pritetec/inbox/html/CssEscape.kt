package br.com.pritetec.inbox.html

/**
 * Escapes CSS para os valores que entram no texto do palco.
 */
object CssEscape {

    /**
     * Um valor para uma posição de identificador CSS: preserva caracteres de nome e escapa o
     * resto pela forma `\hex ` (hex minúsculo seguido de espaço).
     */
    fun ident(v: String): String = buildString(v.length + 8) {
        v.forEachIndexed { i, c ->
            // dígito em posição que viraria leitura numérica (ou único `-`) é escapado
            val digitAtStart = c.isDigit() && (i == 0 || (i == 1 && v[0] == '-'))
            // A lone "-" is escaped whole, giving "\2d ".
            val name = isName(c.code) && !digitAtStart && v != "-"
            if (name) append(c) else hex(c.code)
        }
    }

    /**
     * Escapa sempre a primeira posição e, depois dela, tudo o que não for caractere de nome.
     */
    fun unit(v: String): String = buildString(v.length + 8) {
        v.forEachIndexed { i, c ->
            val name = i != 0 && isName(c.code)
            if (name) append(c) else hex(c.code)
        }
    }

    /** Uma string CSS quotada: escapa `"` `\` e controles. */
    fun string(v: String): String = buildString(v.length + 2) {
        append('"')
        v.forEach { c ->
            if (c in "\"\\" || (c.code < 0x20) || c.code == 0x7f) hex(c.code) else append(c)
        }
        append('"')
    }

    private fun StringBuilder.hex(code: Int) {
        // The trailing space ends the escape, so a following hex digit is not read as part of it.
        append('\\').append(code.toString(16)).append(' ')
    }
}
