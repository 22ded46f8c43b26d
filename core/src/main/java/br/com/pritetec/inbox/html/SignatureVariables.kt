package br.com.pritetec.inbox.html

/**
 * Valores atuais das variáveis de assinatura ({Nome}, {Cargo}, {Projeto}, {Site}, {E-mail});
 * "e-mail" e "email" são aceitos para a mesma variável.
 */
data class SignatureVariables(
    val name: String? = null,
    val jobTitle: String? = null,
    val project: String? = null,
    val site: String? = null,
    val email: String? = null,
) {
    /** Valor da variável ([key] já sem chaves, ex.: "Nome"), ou null se vazia/desconhecida. */
    fun valueOf(key: String): String? {
        // Matching ignores case, so "NOME" and "Nome" give the same value; any other key gives
        // null.
        val v = when (key.lowercase()) {
            "nome" -> name
            "cargo" -> jobTitle
            "projeto" -> project
            "site" -> site
            "e-mail", "email" -> email
            else -> null
        }
        // A value of only whitespace counts as unset, so "  " yields null rather than an empty
        // replacement.
        return v?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Holds both "email" and "e-mail" because valueOf accepts both spellings.
     */
    companion object {
        /** Chaves reconhecidas (em minúsculas, como escritas entre chaves). */
        val KEYS = setOf("nome", "cargo", "projeto", "site", "email", "e-mail")
    }
}
