package br.com.pritetec.inbox.editor

import br.com.pritetec.inbox.api.Address

/**
 * Parsing/formatação de endereços de e-mail vindos de um campo de texto (Para/Cc/Cco).
 *
 * Aceita os formatos mais comuns, separados por vírgula ou ponto-e-vírgula:
 *  - `alguem@dominio.com`
 *  - `Nome Sobrenome <alguem@dominio.com>`
 *  - `"Nome, Sobrenome" <alguem@dominio.com>`   ← vírgula entre aspas é mantida
 *
 * Estratégia: cada parte é casada com o formato `Nome <email>`; o e-mail é o trecho entre
 * `<` e `>` e o nome o que o precede. Sem `<>`, a parte inteira é tratada como e-mail.
 */
object Addresses {

    /** Regras mínimas de um e-mail válido. */
    private val EMAIL = Regex("^[^\\s@<>,;]+@[^\\s@<>,;]+\\.[^\\s@<>,;]+$")

    /** Formato `Nome <email>`. */
    private val ANGLE = Regex("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*$")

    /**
     * Divide a string em partes respeitando aspas (vírgula/ponto-e-vírgula dentro de aspas NÃO
     * separam). Mantém as aspas em cada parte — conveniente para o formato `"Nome, Sobrenome" <e@x.com>`.
     */
    private fun splitList(s: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        for (c in s) {
            when {
                // An unmatched quote leaves every later comma and semicolon inside quotes, so the
                // rest of the input becomes one part.
                c == '"' -> { quoted = !quoted; cur.append(c) }
                (c == ',' || c == ';') && !quoted -> { out.add(cur.toString()); cur.clear() }
                else -> cur.append(c)
            }
        }
        // The last part is always added, so a trailing separator gives an empty part; parse and
        // split drop it after trimming.
        out.add(cur.toString())
        return out
    }

    /**
     * Interpreta [input] e retorna `Pair(válidos, inválidos)`.
     */
    fun parse(input: String): Pair<List<Address>, List<String>> {
        val ok = mutableListOf<Address>()
        val bad = mutableListOf<String>()
        for (raw in splitList(input)) {
            val part = raw.trim()
            if (part.isEmpty()) continue
            // No formato `Nome <email>`, os grupos trazem o nome e o endereço.
            val m = ANGLE.matchEntire(part)
            val (name, addr) = if (m != null) {
                m.groupValues[1].trim() to m.groupValues[2].trim()
            } else {
                "" to part                                // sem <>: o e-mail é a parte inteira
            }
            // The rejected entry is the whole trimmed part, not just the bracketed address.
            if (EMAIL.matches(addr)) ok.add(Address(name.ifBlank { null }, addr)) else bad.add(part)
        }
        return ok to bad
    }

    /** Divide o texto em partes aparadas, descartando as vazias (sem validar). */
    fun split(input: String): List<String> = splitList(input).map { it.trim() }.filter { it.isNotEmpty() }

    /** Parseia um único endereço; `null` se não houver exatamente um válido. */
    fun one(part: String): Address? = parse(part).first.singleOrNull()

    /** Formata uma lista de endereços de volta para texto editável no campo. */
    fun format(list: List<Address>): String =
        list.joinToString(", ") { a ->
            if (a.name.isNullOrBlank()) a.address else "${a.name} <${a.address}>"
        }

    /**
     * Assunto para Re:/Enc:, **sem duplicar o prefixo**. Se o assunto original já começa com um
     * prefixo equivalente (Re/Res, Enc/Fw/Fwd), não adiciona outro ("Re: Re: assunto").
     * Preserva o resto do assunto inalterado. Acrescenta [ticket] se informado.
     */
    fun replySubject(subject: String, prefix: String = "Re:", ticket: String? = null): String {
        val clean = subject.trim()
        // Prefixo atual do assunto (letras antes de ':', ignorando caixa e espaços)
        val currentPrefix = Regex("^([a-zA-Z]+)\\s*:").find(clean)?.groupValues?.get(1)?.lowercase()
        // Any prefix not starting with "Re" is treated as a forward.
        val family = if (prefix.startsWith("Re", ignoreCase = true)) setOf("re", "res") else setOf("enc", "fw", "fwd")
        // Trimming makes an empty subject give just the prefix.
        var s = if (currentPrefix in family) clean else "$prefix $clean".trim()
        // "[T1]" is appended only if the subject doesn't already contain it.
        if (!ticket.isNullOrBlank() && !s.contains("[$ticket]")) s = "$s [$ticket]"
        return s
    }
}
