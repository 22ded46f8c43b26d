/*
 * Checks LabelStore with an in-memory key-value store and a loopback server. refresh loads the
 * labels, create and delete write through the API, and a second LabelStore built on the same store
 * shows what was cached without any refresh.
 */
package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.Loopback
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.LabelInput
import br.com.pritetec.inbox.api.MemoryKeyValueStore
import br.com.pritetec.inbox.json
import br.com.pritetec.inbox.signedIn
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The label set: sorted, cached for the next start, kept in step with writes. */
class LabelStoreTest {
    private val server = Loopback()
    private val kv = MemoryKeyValueStore()
    private val api = signedIn(server)

    @AfterTest
    fun close() {
        api.http.close()
        server.close()
    }

    /**
     * Builds one label's JSON. extra is appended raw, so it must begin with a comma to add
     * account_id or project_id.
     */
    private fun label(id: Int, name: String, position: Int, scope: String = "user", extra: String = "") =
        """{"id":$id,"scope":"$scope","name":"$name","color":"#f00","position":$position$extra}"""

    @Test
    fun labelsAreSortedCachedForTheNextStartAndFollowWrites() = runBlocking {
        server.on("GET /v1/labels") {
            json("[${label(1, "c", 2)},${label(2, "b", 1, "account", ",\"account_id\":5")},${label(3, "A", 1, "project", ",\"project_id\":9")}]")
        }
        server.on("POST /v1/labels") { json(label(4, "nova", 0)) }
        server.on("DELETE /v1/labels/1") { json("{}") }
        val store = LabelStore(kv, api)
        store.refresh()
        // Sorted by position, then by name: A and b share position 1 and come before c at 2.
        assertEquals(listOf("A", "b", "c"), store.labels.value.map { it.name })
        // The account label b needs account 5 and the project label A needs project 9, while the
        // user label c fits anywhere.
        assertEquals(listOf("b", "c"), store.usableIn(accountId = 5, projectId = null).map { it.name })
        assertEquals(listOf("A", "c"), store.usableIn(accountId = 6, projectId = 9).map { it.name })

        store.create(LabelInput("user", "nova", "#f00"))
        store.delete(1)
        // nova, at position 0, comes first and the deleted c is gone. A fresh store over the same
        // kv already shows both changes before any refresh.
        assertEquals(listOf("nova", "A", "b"), LabelStore(kv, api).labels.value.map { it.name })
    }

    @Test
    fun noLabelSetIsEmptyWhileOtherFailuresKeepTheCache() = runBlocking {
        server.on("GET /v1/labels") { json("[${label(1, "c", 0)}]") }
        val store = LabelStore(kv, api)
        store.refresh()
        server.on("GET /v1/labels") { json("""{"error":{"code":"internal","message":"falhou"}}""", 500) }
        // A 500 makes refresh throw, and the labels already loaded stay.
        assertFailsWith<ApiException> { store.refresh() }
        assertEquals(listOf("c"), store.labels.value.map { it.name })
        server.on("GET /v1/labels") { json("""{"error":{"code":"not_found","message":"Sem etiquetas."}}""", 404) }
        // A 404 with not_found counts as an empty label set and is cached as such.
        store.refresh()
        assertEquals(emptyList(), LabelStore(kv, api).labels.value)
    }
}
