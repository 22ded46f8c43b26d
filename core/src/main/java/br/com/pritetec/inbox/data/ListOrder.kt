package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.Account
import kotlin.comparisons.compareBy

/** Puro, testável. Ordena a coluna ESQUERDA no próprio app; “Ordem do painel”
 *  usa a posição no painel principal e desempata pelo nome. `projectPositions` mapeia
 *  cada projeto para a posição da 1ª caixa dele na lista ordenada de contas. */
object ListOrder {

    fun <T> sorted(
        items: List<T>,
        sort: ListSort,
        id: (T) -> Long,
        name: (T) -> String,
        panelIndex: (T) -> Int?,
    ): List<T> {
        val byName = compareBy<T> { name(it).lowercase() }
        return when (sort) {
            // Items with no panel index go last via Int.MAX_VALUE; any ties, including all of
            // them, fall back to lowercase name.
            ListSort.Panel -> items.sortedWith(compareBy<T> { panelIndex(it) ?: Int.MAX_VALUE }.then(byName))
            ListSort.NameAsc -> items.sortedWith(byName)
            ListSort.NameDesc -> items.sortedWith(byName.reversed())
            ListSort.IdAsc -> items.sortedBy(id)
            ListSort.IdDesc -> items.sortedByDescending(id)
        }
    }

    /** @param orderedAccounts as contas JÁ na ordem final do painel principal */
    fun projectPositions(orderedAccounts: List<Account>): Map<Long, Int> {
        val map = mutableMapOf<Long, Int>()
        orderedAccounts.forEachIndexed { idx, acc ->
            val pid = acc.projectId ?: return@forEachIndexed
            // Only the first index per project is kept, so projects [7, 7, 9] give {7→0, 9→2};
            // accounts without a project are skipped.
            if (pid !in map) map[pid] = idx
        }
        return map
    }
}
