package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.ThreadSummary

/**
 * Contagens de não lidas previstas localmente, antes da resposta do servidor.
 *
 * As mensagens não lidas de uma thread contam nas pastas onde ela está, menos as de enviados e
 * rascunhos (essas guardam só as mensagens do próprio usuário). Sem I/O.
 */
object UnreadPrediction {

    /**
     * Delta de não lidas por pasta entre [before] e [after] (pareados pela posição; null = apagada).
     */
    fun deltas(before: List<ThreadSummary>, after: List<ThreadSummary?>, folders: FolderIndex): Map<Long, Int> {
        val deltas = mutableMapOf<Long, Int>()
        fun count(t: ThreadSummary?, sign: Int) {
            if (t == null || t.unreadCount == 0) return
            for (f in t.folderIds) {
                if (folders.use(f) in OWN_MAIL) continue
                deltas[f] = (deltas[f] ?: 0) + sign * t.unreadCount
            }
        }
        before.zip(after) { b, a -> count(b, -1); count(a, 1) }
        return deltas.filterValues { it != 0 }
    }

    /** As contas com os deltas somados às pastas; uma contagem nunca fica abaixo de zero. */
    fun apply(accounts: List<Account>, deltas: Map<Long, Int>): List<Account> = accounts.map { a ->
        if (a.folders.none { it.id in deltas }) a
        else a.copy(folders = a.folders.map { f ->
            deltas[f.id]?.let { f.copy(unread = maxOf(0, f.unread + it)) } ?: f
        })
    }

    private val OWN_MAIL = setOf("sent", "drafts")
}
