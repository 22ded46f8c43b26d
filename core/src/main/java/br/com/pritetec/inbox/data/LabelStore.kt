package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.KeyValueStore
import br.com.pritetec.inbox.api.LabelInput
import br.com.pritetec.inbox.api.LabelPatch
import br.com.pritetec.inbox.api.MailLabel
import br.com.pritetec.inbox.api.apiJson
import br.com.pritetec.inbox.api.createLabel
import br.com.pritetec.inbox.api.deleteLabel
import br.com.pritetec.inbox.api.labels
import br.com.pritetec.inbox.api.updateLabel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer

/**
 * The label set the user can see, each label scoped to a project or an account.
 *
 * It is held as one flat list, cached in the KeyValueStore so [LabelStore.labels] can be rendered
 * synchronously before the network answers.
 *
 * A write pushes the server's returned label straight into the cache; [refresh] overwrites the whole
 * set from the server.
 */
class LabelStore(
    private val kv: KeyValueStore,
    private val api: ApiClient,
) {
    /**
     * Seeded synchronously from the cache, so collectors get the last stored set before any
     * network call returns.
     */
    private val _labels = MutableStateFlow(read())
    val labels: StateFlow<List<MailLabel>> = _labels.asStateFlow()

    private fun read(): List<MailLabel> =
        kv[KEY]?.let { runCatching { apiJson.decodeFromString(ListSerializer(MailLabel.serializer()), it) }.getOrNull() }
            ?: emptyList()

    private fun store(list: List<MailLabel>) {
        // Every write passes through here, so cache and flow share one order: by position, ties by
        // lowercase name. Positions 2, 1, 1 named "c", "b", "A" give "A", "b", "c".
        val sorted = list.sortedWith(compareBy({ it.position }, { it.name.lowercase() }))
        kv.put(KEY, apiJson.encodeToString(ListSerializer(MailLabel.serializer()), sorted))
        _labels.value = sorted
    }

    /**
     * Overwrites the set from the server.
     *
     * Any failure but 404 is propagated. A 404 means there is no label set yet, so it is folded to the
     * empty set.
     */
    suspend fun refresh() {
        val list = try {
            api.labels()
        } catch (error: ApiException) {
            if (error.status != NOT_FOUND) throw error
            emptyList()
        }
        store(list)
    }

    /** The cached label with this id, or null if the cache does not hold it. */
    fun byId(id: Long): MailLabel? = _labels.value.firstOrNull { it.id == id }

    /** The labels the user can put on mail in this scope. */
    fun usableIn(accountId: Long, projectId: Long?): List<MailLabel> =
        _labels.value.filter { it.appliesTo(accountId, projectId) }

    /**
     * The cache changes only after the server call returns; if it throws, the set is left as it
     * was.
     */
    suspend fun create(input: LabelInput): MailLabel =
        // The server's labels.changed may have brought the new label in already.
        api.createLabel(input).also { store(_labels.value.filterNot { l -> l.id == it.id } + it) }

    suspend fun update(id: Long, patch: LabelPatch): MailLabel =
        api.updateLabel(id, patch).also { saved -> store(_labels.value.map { if (it.id == id) saved else it }) }

    suspend fun delete(id: Long) {
        api.deleteLabel(id)
        store(_labels.value.filterNot { it.id == id })
    }

    /**
     * Forget every label, so the next session re-fetches its own labels instead of painting a stale set
     * first.
     */
    fun clear() {
        kv.remove(KEY)
        _labels.value = emptyList()
    }

    private companion object {
        const val KEY = "labels"

        /** Status meaning no label set exists yet; treated as an empty set. */
        const val NOT_FOUND = 404
    }
}
