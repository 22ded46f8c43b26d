/*
 * Runs a variable's value through a colon-separated chain of named filters, left to right, with
 * each step's output feeding the next. apply parses each segment and hands it to step, which
 * relies on the word-splitting and capitalization helpers.
 */
package br.com.pritetec.inbox.editor

/**
 * Composable string filters for the extended variable syntax, applied as a
 * colon-separated chain, e.g. {nome:first:default=cliente}.
 */
object VariableFilters {

    val HELP: List<Pair<String, String>> = listOf(
        "first / primeiro" to "primeira palavra, com a inicial maiúscula (MARIA silva → Maria)",
        "last / ultimo" to "última palavra, com a inicial maiúscula (Maria da Silva → Silva)",
        "upper / maiusculas" to "tudo em maiúsculas",
        "lower / minusculas" to "tudo em minúsculas",
        "title / titulo" to "inicial maiúscula em cada palavra (maria da silva → Maria da Silva)",
        "default=texto / padrao=texto" to "o texto quando a variável está vazia ({nome:first:default=cliente})",
    )

    private val CONNECTORS = setOf("da", "de", "do", "das", "dos", "e")
    private val filter = Regex("([\\p{L}]+)(?:=([^:]*))?")

    fun apply(value: String?, chain: String): String? {
        // Blank input becomes null so a later default filter can replace it.
        var v = if (value.isNullOrBlank()) null else value
        for (raw in chain.split(':')) {
            if (raw.isEmpty()) continue
            // Segments the pattern rejects, such as ones containing digits, are skipped silently.
            val m = filter.matchEntire(raw) ?: continue
            v = step(v, m.groupValues[1].lowercase(), m.groupValues[2])
        }
        // For example, "MARIA silva" with "first:default=cliente" gives "Maria", and null gives
        // "cliente".
        return v?.takeIf { it.isNotBlank() }
    }

    /**
     * Unknown names pass the value through unchanged; default fills only a null value and never
     * uses a blank argument.
     */
    private fun step(v: String?, name: String, arg: String): String? = when (name) {
        "default", "padrao" -> v ?: arg.takeIf { it.isNotBlank() }
        "first", "primeiro" -> v?.let { capitalized(words(it).firstOrNull().orEmpty()) }
        "last", "ultimo" -> v?.let { capitalized(words(it).lastOrNull().orEmpty()) }
        "upper", "maiusculas" -> v?.uppercase()
        "lower", "minusculas" -> v?.lowercase()
        "title", "titulo" -> v?.let { titled(it) }
        else -> v
    }

    private fun words(s: String): List<String> = s.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

    private fun capitalized(w: String): String {
        val t = w.lowercase()
        return if (t.isEmpty()) t else t[0].uppercase() + t.substring(1)
    }

    /**
     * Connectors stay lowercase except in first position: "maria DA silva" becomes "Maria da
     * Silva".
     */
    private fun titled(s: String): String = words(s).mapIndexed { i, w ->
        if (i > 0 && w.lowercase() in CONNECTORS) w.lowercase() else capitalized(w)
    }.joinToString(" ")
}
