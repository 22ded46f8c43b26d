package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.ThreadSummary

/**
 * Índice `pastaId -> specialUse` derivado das [Account]s e das suas pastas; sem I/O.
 *
 * `use(pastaId)` devolve o specialUse da pasta (null se a pasta não tem um). `special(contaId, use)`
 * resolve a pasta especial de uma conta; `null` se essa conta não a tem. `onlyIn(thread, use)` indica
 * se a thread tem pastas e se todas elas são desse specialUse.
 */
class FolderIndex(accounts: List<Account>) {
    /**
     * On duplicate folder ids, the last one listed wins.
     */
    private val useOf: Map<Long, String?> = accounts.flatMap { a -> a.folders.map { it.id to it.specialUse } }.toMap()
    /**
     * Per account, a repeated specialUse maps to the last such folder.
     */
    private val special: Map<Pair<Long, String>, Long> =
        accounts.flatMap { a -> a.folders.mapNotNull { f -> f.specialUse?.let { (a.id to it) to f.id } } }.toMap()

    fun use(folderId: Long): String? = useOf[folderId]

    /** Se a pasta está entre as das contas conhecidas. */
    fun knows(folderId: Long): Boolean = folderId in useOf

    fun special(accountId: Long, use: String): Long? = special[accountId to use]

    /**
     * No folders gives false; unknown folder ids never match.
     */
    fun onlyIn(t: ThreadSummary, use: String): Boolean =
        t.folderIds.isNotEmpty() && t.folderIds.all { useOf[it] == use }
}
