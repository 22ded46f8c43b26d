package br.com.pritetec.inbox.ui.admin

/**
 * Partilha de uma chave entre projetos.
 */
internal class KeySharing(
    /** Quantos projetos ela atende que o operador não administra. */
    val foreign: Int,
    /** A chave vale para TODOS os projetos. */
    val general: Boolean,
) {
    /** Se a chave atende projetos de fora ou é geral. */
    val locked: Boolean get() = foreign > 0 || general

    /** Texto do aviso dentro do editor, ou null quando não há o que avisar. */
    val notice: String? get() = when {
        // General is tested first, so a general key shows only the superadmin notice even when
        // foreign is above zero.
        general -> "A chave atende todos os projetos (chave geral): só o superadmin a muda."
        foreign == 1 -> "A chave também atende 1 projeto que você não administra: ele continua como está."
        foreign > 1 -> "A chave também atende $foreign projetos que você não administra: eles continuam como estão."
        else -> null
    }
}
