package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.Account
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Ordenação manual das contas — lógica pura, sem Compose nem rede.
 *
 * A ordem guardada vira a chave primária da lista inteira; contas sem posição
 * explícita vão para o fim, em ordem alfabética.
 */
object AccountOrder {

    /** Custom soberano; o resto entra depois em ordem alfabética. */
    fun sort(accounts: List<Account>, order: List<Long>): List<Account> {
        // With a repeated id, the later index wins: order [7, 3, 7] puts 3 at 1 and 7 at 2.
        val position = order.withIndex().associate { (i, id) -> id to i }
        // Ids missing from the order all share Int.MAX_VALUE, so they fall to the end and sort
        // among themselves by name or email, ignoring case.
        return accounts.sortedWith(
            compareBy<Account> { position[it.id] ?: Int.MAX_VALUE }
                .thenBy { (it.displayName ?: it.email).lowercase() }
        )
    }

    /**
     * Agrupa por projeto preservando a ordem recebida: cada bloco ocupa a
     * posição do 1º membro. Só os projetos em [groupedProjects] formam bloco;
     * as demais contas ficam cada uma num bloco próprio.
     */
    fun blocks(ordered: List<Account>, groupedProjects: Set<Long>): List<List<Account>> {
        val out = ArrayList<List<Account>>()
        val done = HashSet<Long>()
        for (acc in ordered) {
            val pid = acc.projectId?.takeIf { it in groupedProjects }
            if (pid == null) {
                out.add(listOf(acc)) // pura sempre é bloco de um
                continue
            }
            // done.add is false after a project's first member, so its block appears once, at that
            // spot, with members in received order.
            if (done.add(pid)) out.add(ordered.filter { it.projectId == pid })
        }
        return out
    }

    /**
     * Move uma conta DENTRO do seu bloco; na borda do bloco o bloco inteiro
     * troca de lugar com o vizinho. Top leva a conta ao topo do bloco e o bloco
     * ao topo da lista. Devolve a lista achatada resultante; [id] desconhecido
     * não muda nada.
     */
    fun moveInBlocks(blocks: List<List<Long>>, id: Long, move: AccountMove): List<Long> {
        // Works on copies, so the caller's lists are never changed.
        val b = blocks.map { it.toMutableList() }.toMutableList()
        val bi = b.indexOfFirst { id in it }
        if (bi < 0) return b.flatten()
        val block = b[bi]
        val i = block.indexOf(id)
        when (move) {
            AccountMove.Top -> {
                block.add(0, block.removeAt(i))
                // Top always moves the block to index 0, even when the account was already first
                // in it.
                b.add(0, b.removeAt(bi))
            }
            AccountMove.Up -> when {
                i > 0 -> block.add(i - 1, block.removeAt(i))
                // From the top of a block, Up swaps whole blocks: [[1],[2,3]] with Up on 2 gives
                // [2,3,1]. On the first block it does nothing.
                bi > 0 -> b.add(bi - 1, b.removeAt(bi))
            }
            AccountMove.Down -> when {
                i < block.lastIndex -> block.add(i + 1, block.removeAt(i))
                bi < b.lastIndex -> b.add(bi + 1, b.removeAt(bi))
            }
        }
        return b.flatten()
    }

    fun toJson(order: List<Long>): JsonArray = JsonArray(order.map { JsonPrimitive(it) })

    /** Lê a ordem guardada; ignora o que não for número e devolve vazio se não for array. */
    fun fromJson(value: Any?): List<Long> {
        val array = value as? JsonArray ?: return emptyList()
        // Nested arrays, objects and non-numeric entries are dropped rather than failing the whole
        // read.
        return array.mapNotNull { (it as? JsonPrimitive)?.longOrNull }
    }
}
