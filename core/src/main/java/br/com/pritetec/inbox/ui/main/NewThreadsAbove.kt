package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Rastreia quais threads apareceram no topo da lista desde a última passada. Se a lista
 * está no topo, rola até o início em vez de marcá-las; senão, os ids ficam em [ids] até
 * [seen].
 */
class NewThreadsAbove {
    var ids by mutableStateOf(emptySet<Long>())
        private set
    private var before: List<Long> = emptyList()
    private var newest: String? = null
    /** Identidade da lista: só compara passadas com a mesma chave. */
    private var key: Any? = null

    suspend fun onItems(items: List<ThreadStamp>, listKey: Any?, state: LazyListState) {
        val after = items.map { it.id }
        // `at` is compared as text, so the newest stamp is the greatest string. It is null when
        // the list is empty.
        val top = items.maxOfOrNull { it.at }
        if (listKey != key) {
            // Lista diferente: recomeça sem marcar nada como novo.
            key = listKey
            before = after
            newest = top
            ids = emptySet()
            return
        }
        val added = newerAtTop(before, items, newest)
        // Primeiro item da passada anterior, para saber se a lista estava no topo.
        val oldTop = before.firstOrNull()
        // Updated before the early returns, so the next pass compares against this one.
        before = after
        // `newest` só avança.
        if (top != null && newest?.let { top > it } != false) newest = top
        // A null result clears every mark. An empty one still drops marks for threads no longer
        // listed.
        if (added == null) { ids = emptySet(); return }
        // Marcas de threads que saíram da lista caem.
        ids = ids.filterTo(mutableSetOf()) { it in after }
        if (added.isEmpty()) return
        // No topo (o primeiro visível é o antigo topo, ou um item de chave String no índice 0)
        // e sem deslocamento: rola até o início; senão, marca as novas.
        val first = state.layoutInfo.visibleItemsInfo.firstOrNull()?.key
        if ((first == oldTop || (first is String && state.firstVisibleItemIndex == 0)) &&
            state.firstVisibleItemScrollOffset == 0) {
            state.scrollToItem(0)
        } else ids = ids + added
    }

    fun seen() { ids = emptySet() }
}
