package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Folder

/**
 * Achata os folders numa lista A PLANO em ordem de exibição: `inbox` primeiro,
 * depois as de usuário em ordem de árvore, por fim `sent`, com a indentação
 * como DADO.
 *
 * A ordenação das pastas de usuário é o SORT DE ÁRVORE: compara as cadeias de
 * NOMES da raiz até o folder, de modo que cada pasta fica sob o SEU pai.
 */
object FolderRows {
    fun of(
        acc: Account,
        minimal: Boolean,
        extra: Set<Long>,
    ): List<FolderRow> {
        // Pastas de chip aparecem nos CHIPS, não na árvore.
        val rows = acc.folders.filter { it.specialUse !in CHIP_USES }
        // Only non-chip folders are indexed. A parent missing here ends the chain, so its child
        // sorts and indents as top-level.
        val byId = rows.associateBy { it.id }
        val inbox = rows.filter { it.specialUse == "inbox" }
        val sent = rows.filter { it.specialUse == "sent" }
        // No modo mínimo só entram as pastas de usuário pedidas em `extra`.
        val user = rows
            .filter { it.specialUse == null }
            .filter { !minimal || it.id in extra }
            .sortedWith(compareBy { treeKey(it, byId) })
        return inbox.map { FolderRow(it, 0) } +
            user.map { FolderRow(it, depth(it, byId, minimal)) } +
            sent.map { FolderRow(it, 0) }
    }

    /** Chave de ordenação: a cadeia de NOMES da raiz até o folder. */
    private fun treeKey(f: Folder, byId: Map<Long, Folder>): String =
        generateSequence(f) { it.parentId?.let { p -> byId[p] } }
            .toList()
            .asReversed()
            .joinToString("\u0000") { it.name.lowercase() }

    /** Profundidade = tamanho da cadeia de pais (topo = 0; modo mínimo = 0). */
    private fun depth(f: Folder, byId: Map<Long, Folder>, minimal: Boolean): Int =
        if (minimal) {
            0
        } else {
            // This counts ancestors only. For parents A then B above f, the depth is 2.
            generateSequence(f.parentId?.let { byId[it] }) { it.parentId?.let { p -> byId[p] } }.count()
        }
}
