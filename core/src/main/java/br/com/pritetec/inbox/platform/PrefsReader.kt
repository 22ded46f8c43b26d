package br.com.pritetec.inbox.platform

/**
 * Leitor léxico das entradas `user_pref("chave", valor)` de um texto de
 * preferências, sem eval nem regex. Valores aceitos: string entre aspas,
 * `true`/`false` e inteiros.
 */
internal class PrefsReader(private val text: String) {
    private val n = text.length
    private var i = 0

    fun readAll(): Map<String, PrefValue> {
        val out = LinkedHashMap<String, PrefValue>()
        while (i < n) {
            val start = text.indexOf("user_pref(", i)
            if (start < 0) break
            // Moving past the marker first keeps a skipped or malformed entry from matching again.
            i = start + "user_pref(".length
            // ignora a entrada se a linha começa com `//` antes de `user_pref(`
            val lineStart = text.lastIndexOf('\n', start) + 1
            if (text.substring(lineStart, start).trimStart().startsWith("//")) continue
            // A repeated key keeps its first position in the map but takes the last value.
            entry()?.let { (k, v) -> out[k] = v }
        }
        return out
    }

    /** Após `user_pref(`: lê `"chave"`, `,`, valor e exige `)`. */
    private fun entry(): Pair<String, PrefValue>? {
        // Any malformed part yields null, and readAll resumes its search from the current
        // position.
        i = skipWs(i)
        if (i >= n || text[i] != '"') return null
        val key = readString(i) ?: return null
        i = skipWs(key.second)
        if (i >= n || text[i] != ',') return null
        i = skipWs(i + 1)
        if (i >= n) return null
        val v = value() ?: return null
        i = skipWs(i)
        if (i >= n || text[i] != ')') return null
        return key.first to v
    }

    private fun value(): PrefValue? = when {
        text[i] == '"' -> readString(i)?.let { (s, next) -> i = next; PrefValue.Str(s) }
        text.startsWith("true", i) -> { i += 4; PrefValue.Bool(true) }
        text.startsWith("false", i) -> { i += 5; PrefValue.Bool(false) }
        else -> number()
    }

    private fun number(): PrefValue? {
        var j = i
        if (j < n && (text[j] == '-' || text[j] == '+')) j++
        while (j < n && text[j].isDigit()) j++
        return text.substring(i, j).toLongOrNull()?.let { i = j; PrefValue.Num(it) }
    }

    private fun skipWs(from: Int): Int {
        var j = from
        while (j < n && text[j].isWhitespace()) j++
        return j
    }

    /** String com aspas a partir de `text[from]` (retorna índice após a aspa de fecho, ou null se não fechar). */
    private fun readString(from: Int): Pair<String, Int>? {
        val sb = StringBuilder()
        var j = from + 1
        while (j < n) {
            val c = text[j]
            when {
                c == '"' -> return sb.toString() to j + 1
                // A backslash as the final character is kept literally, and the string stays
                // unclosed.
                c == '\\' && j + 1 < n -> j = escape(j, sb)
                else -> { sb.append(c); j++ }
            }
        }
        return null
    }

    /** Processa o escape em `text[at]`; retorna o novo índice. */
    private fun escape(at: Int, sb: StringBuilder): Int {
        val e = text[at + 1]
        val simple = when (e) {
            'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'
            else -> null
        }
        return when {
            simple != null -> { sb.append(simple); at + 2 }
            e == 'u' -> hexEscape(at, 4, sb)
            e == 'x' -> hexEscape(at, 2, sb)
            else -> { sb.append(e); at + 2 }  // \" \' \\ e afins: o caractere
        }
    }

    /** `\uXXXX` (4 dígitos) / `\xXX` (2 dígitos); hex inválido vira o caractere literal. */
    private fun hexEscape(at: Int, digits: Int, sb: StringBuilder): Int {
        val hex = text.substring(at + 2, minOf(at + 2 + digits, n))
        val code = if (hex.length == digits) hex.toIntOrNull(16) else null
        return if (code == null) {
            // Only the escape letter is kept; the characters after it are then read as plain text.
            sb.append(text[at + 1]); at + 2
        } else {
            sb.append(code.toChar()); at + 2 + digits
        }
    }
}
