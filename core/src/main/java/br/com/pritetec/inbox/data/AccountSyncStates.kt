package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.Account

/**
 * Vocabulário do estado de sincronização por conta (campo `syncState` do
 * servidor).
 *
 * [label] devolve null para estado desconhecido ou ausente: a UI então não
 * mostra NADA em vez de mentir com um rótulo errado.
 */
object AccountSyncStates {

    /**
     * These must match the server's syncState strings exactly; any other value makes label return
     * null.
     */
    const val OK = "ok"
    const val ERROR = "error"
    const val AUTH_BLOCKED = "auth_blocked"
    const val PAUSED = "paused"

    /** Rótulo para exibição; null quando não há o que dizer com honestidade. */
    fun label(state: String?): String? = when (state) {
        OK -> "sincronizando normalmente"
        ERROR -> "com erro (o servidor tenta de novo sozinho)"
        AUTH_BLOCKED -> "login bloqueado: o servidor de e-mail recusou a senha"
        PAUSED -> "pausada"
        else -> null
    }

    /**
     * Explicação do bloqueio de login: o que aconteceu, por que a sincronização
     * parou e o que fazer para voltar.
     */
    fun blockedText(failures: Int, since: String?): String {
        // The count shows only above one: 3 gives " 3 vezes", while 1, 0 or negative add nothing.
        val times = if (failures > 1) " $failures vezes" else ""
        val date = since?.let { " (bloqueado em $it)" } ?: ""
        return "O servidor de e-mail recusou a senha$times$date e o Inbox parou " +
            "de tentar, para a caixa não ser bloqueada pelo provedor. " +
            "Informe a senha nova: o login é testado antes de salvar e a " +
            "sincronização volta sozinha."
    }

    /**
     * Contas com login bloqueado.
     *
     * Une DOIS sinais: o estado vindo do servidor ([Account.syncState]) das
     * contas sem evento, e os eventos pendentes.
     */
    fun blocked(
        accounts: List<Account>,
        events: Map<Long, BlockedAccount?>,
    ): List<BlockedAccount> {
        val fromServer = accounts
            .filter { it.syncState == AUTH_BLOCKED && it.id !in events }
            .map { BlockedAccount(it.id, it.email, it.lastError) }
        // Server-derived entries come first, then events in map iteration order.
        return fromServer + events.values.filterNotNull()
    }
}
