package br.com.pritetec.inbox.editor

import br.com.pritetec.inbox.api.UserDataTree
import java.util.Locale

/**
 * The `{token}` grammar and its resolution against a [VariableContext].
 */
object TemplateVariables {

    /**
     * Group 1 is the name, with dot-separated segments of letters, digits, `_` and `-`. Group 2
     * holds the filters, each `:name` with an optional `=arg` that has no braces, `|` or `:`. For
     * example, `{cliente.a.b:f=x}` gives "cliente.a.b" and ":f=x".
     */
    val pattern = Regex(
        "\\{([\\p{L}0-9_-]+(?:\\.[\\p{L}0-9_-]+)*)((?::[\\p{L}]+(?:=[^{}|:]*)?)*)\\}",
    )

    /** Resolve one token name, or null when it has no non-blank value. */
    fun valueOf(key: String, ctx: VariableContext): String? {
        // Only the name is lowercased for matching. Prefixed field keys keep their case.
        val v = when (key.lowercase(Locale.ROOT)) {
            "nome" -> ctx.name
            "email", "e-mail" -> ctx.email
            "data" -> ctx.date
            "ticket" -> ctx.ticket
            "assinatura" -> ctx.signature
            "projeto" -> ctx.project
            else -> prefixed(key, ctx)
        }
        // A blank value counts as missing.
        return v?.takeIf { it.isNotBlank() }
    }

    /** A `prefix.field` token: the prefix picks the map, the rest is the field. */
    private fun prefixed(name: String, ctx: VariableContext): String? {
        // Only the first dot splits, so `cliente.a.b` looks up "a.b" flat first, then the tree
        // path ["a", "b"].
        val key = name.substringAfter('.')
        return when (name.substringBefore('.').lowercase(Locale.ROOT)) {
            "contato" -> ctx.contact[key]
            "cliente" -> ctx.client[key] ?: UserDataTree.resolve(ctx.clientTree, key.split('.'))
            "usuario" -> ctx.user[key]
            "mensagem" -> ctx.message[key]
            else -> null
        }
    }

    /** The value of one token with its filters applied, or null when the name resolves to nothing. */
    fun resolve(m: MatchResult, ctx: VariableContext): String? =
        VariableFilters.apply(valueOf(m.groupValues[1], ctx), m.groupValues[2])

    /** Replace every token with [resolve]'s answer, leaving any token it returns null for as written. */
    fun apply(text: String, ctx: VariableContext): String =
        pattern.replace(text) { resolve(it, ctx) ?: it.value }

    /** Ranges of every token in the text, for warnings. */
    fun unresolved(text: String): List<IntRange> =
        pattern.findAll(text).map { it.range }.toList()
}
