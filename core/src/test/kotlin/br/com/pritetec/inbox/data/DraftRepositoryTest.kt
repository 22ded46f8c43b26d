/*
 * Checks DraftRepository against a loopback HTTP server and a database in a temporary folder. Each
 * test builds a repository with its own debounce window and saves drafts locally. It then reads
 * the calls the loopback recorded and the stored synced flag. Setup registers a PUT handler for d1
 * before every test, so any test that writes d1 gets an answer. Teardown calls stop on the
 * coroutine scope handed to the repository before it closes the HTTP client, the server and the
 * database.
 */
package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.Loopback
import br.com.pritetec.inbox.Reply
import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.json
import br.com.pritetec.inbox.TestDb
import br.com.pritetec.inbox.stop
import br.com.pritetec.inbox.until
import br.com.pritetec.inbox.signedIn
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Local drafts mirrored to the server: debounce, sync, deletions, pulls. */
class DraftRepositoryTest {
    @TempDir
    lateinit var dir: Path
    private val server = Loopback()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope and its siblings,
     * and Dispatchers.IO runs that work off the test thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var local: TestDb
    private val db get() = local.db
    private lateinit var api: ApiClient

    @BeforeTest
    fun open() {
        local = TestDb(dir.toFile())
        api = signedIn(server)
        server.on("PUT /v1/drafts/d1") { json("""{"client_uuid":"d1"}""") }
    }

    @AfterTest
    fun close() {
        scope.stop()
        api.http.close()
        server.close()
        local.close()
    }

    /**
     * A default of 60 s is far longer than any test here runs, so saves with the default reach the
     * server only through an explicit syncAll or pullOne; the debounce test passes 150 ms instead.
     */
    private fun drafts(debounceMs: Long = 60_000) = DraftRepository(db, api, scope, debounceMs)

    /**
     * Reads the synced column of the stored row; executeAsOne expects exactly one row for the
     * uuid.
     */
    private fun synced(uuid: String) = db.localCacheQueries.draftGet(uuid).executeAsOne().synced

    @Test
    fun editsWithinTheWindowAreSentOnceWithTheLastContent() = runBlocking {
        val drafts = drafts(debounceMs = 150)
        drafts.save("d1", 1, null, DraftPayload(subject = "Ol"))
        drafts.save("d1", 1, null, DraftPayload(subject = "Olá"))
        // Both saves fall inside the 150 ms window, so the poll waits for one debounced send, and
        // the single PUT must carry the second subject, "Olá".
        until { synced("d1") == 1L }
        val put = server.calls.single { it.method == "PUT" }
        assertTrue(put.body.contains("\"subject\":\"Olá\""), put.body)
    }

    @Test
    fun syncSendsLocalEditsAndImportsOnlyDraftsMissingHere() = runBlocking {
        server.on("GET /v1/drafts") {
            json("""[{"client_uuid":"d1","account_id":1,"payload":{"subject":"versão do servidor"}},
                     {"client_uuid":"d2","account_id":1,"thread_id":40,"payload":{"subject":"Resposta","to":"bia@x.com"}}]""")
        }
        val drafts = drafts()
        drafts.save("d1", 1, null, DraftPayload(subject = "editado aqui"))
        drafts.syncAll()
        // The local edit of d1 is pushed exactly once, and the server's own version of d1 does not
        // overwrite it afterwards.
        assertEquals(1, server.count("PUT /v1/drafts/d1"))
        assertEquals("editado aqui", drafts.get("d1")?.payload?.subject)
        assertEquals(1L, synced("d1"))
        // d2 existed only on the server, so it was imported with its thread id 40 and recipient.
        assertEquals("bia@x.com", drafts.forThread(40)?.payload?.to)
        // d2 belongs to thread 40, so d1 is the only standalone draft.
        assertEquals(listOf("d1"), drafts.standalone().map { it.clientUuid })
    }

    @Test
    fun deletedDraftIsNotBroughtBackAndItsDeleteIsRetried() = runBlocking {
        var listed = true
        server.on("DELETE /v1/drafts/d3") { Reply(503) }
        server.on("GET /v1/drafts") { json(if (listed) """[{"client_uuid":"d3","payload":{}}]""" else "[]") }
        val drafts = drafts()
        drafts.save("d3", 1, null, DraftPayload(subject = "x"))
        // Marks d3 synced at its own updated_at, as if it had already reached the server, so
        // deleting it has to be told to the server.
        db.localCacheQueries.draftMarkSynced("d3", db.localCacheQueries.draftGet("d3").executeAsOne().updated_at)
        drafts.delete("d3")
        // The first DELETE gets 503; the wait only confirms that it was attempted.
        until { server.count("DELETE /v1/drafts/d3") == 1 }
        drafts.syncAll()
        assertNull(drafts.get("d3"))
        // syncAll sends the failed delete again, making two calls, and does not re-import d3 even
        // though the server still lists it.
        assertEquals(2, server.count("DELETE /v1/drafts/d3"))
        // Once the server no longer lists it, the local mark goes away.
        listed = false
        drafts.syncAll()
        assertNull(DbKeyValueStore(db).get("deleted_drafts"))
    }

    @Test
    fun pullKeepsAnUnsentEditAndRefreshesASyncedCopy() = runBlocking {
        server.on("GET /v1/drafts") { json("""[{"client_uuid":"d1","payload":{"subject":"do servidor"}}]""") }
        val drafts = drafts()
        drafts.save("d1", 1, null, DraftPayload(subject = "não enviado"))
        // An edit not yet sent wins: pullOne returns it without making any GET at all.
        assertEquals("não enviado", drafts.pullOne("d1")?.payload?.subject)
        assertEquals(0, server.count("GET /v1/drafts"))

        // Once the row counts as synced, pullOne takes the server copy in place of the local one.
        db.localCacheQueries.draftMarkSynced("d1", db.localCacheQueries.draftGet("d1").executeAsOne().updated_at)
        assertEquals("do servidor", drafts.pullOne("d1")?.payload?.subject)
    }
}
