package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.KeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Ids de rascunhos apagados por este aparelho, guardados no [KeyValueStore]
 * separados por vírgula, para filtrar na exibição até o servidor confirmar
 * o desaparecimento.
 */
class DeletedDrafts(private val kv: KeyValueStore) {

    /**
     * Blank pieces are dropped on load. An id that contains a comma would come back split.
     */
    private val ids: MutableStateFlow<Set<String>> = MutableStateFlow(
        kv.get(KEY)?.split(',')?.filter { it.isNotBlank() }?.toSet() ?: emptySet(),
    )

    fun has(id: String): Boolean = id in ids.value

    /** Instantâneo para filtrar snapshots de listagem. */
    fun snapshot(): Set<String> = ids.value

    fun add(id: String) = change { it + id }

    fun forget(id: String) {
        // Skips the storage write when the id is absent.
        if (id in ids.value) change { it - id }
    }

    /** Poda: tira os ids que foram consultados ([asked]) e não estão mais no servidor. */
    fun keepOnly(onServer: Set<String>, asked: Set<String>) = change { current -> current - (asked - onServer) }

    private fun change(edit: (Set<String>) -> Set<String>) {
        // Compare-and-set retries if another thread changed the set between the read and the
        // write, so no edit is lost.
        while (true) {
            val current = ids.value
            if (ids.compareAndSet(current, edit(current))) break
        }
        // Persists whatever the set holds now. An empty set removes the key instead of storing an
        // empty value.
        synchronized(this) {
            val now = ids.value
            if (now.isEmpty()) kv.remove(KEY) else kv.put(KEY, now.joinToString(","))
        }
    }

    private companion object {
        const val KEY = "deleted_drafts"
    }
}
