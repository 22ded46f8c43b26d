package br.com.pritetec.inbox.editor

import kotlin.random.Random

/**
 * Expande spintax: cada `{opção da esquerda|opção da direita}` é trocado por uma das opções,
 * sorteada.
 */
object Spintax {
    /**
     * Needs at least one `|`. Options exclude braces and angle brackets, so tags stay intact and
     * one pass resolves only innermost groups.
     */
    val pattern = Regex("""\{([^{}<>|]*(?:\|[^{}<>|]*)+)\}""")

    fun apply(html: String, random: Random = Random): String =
        pattern.replace(html) { m ->
            val options = m.groupValues[1].split('|')
            options[random.nextInt(options.size)]
        }
}
