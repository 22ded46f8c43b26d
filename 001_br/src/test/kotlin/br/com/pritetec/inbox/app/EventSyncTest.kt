package br.com.pritetec.inbox.app

import br.com.pritetec.inbox.Loopback
import br.com.pritetec.inbox.api.AuthResponse
import br.com.pritetec.inbox.api.MemoryKeyValueStore
import br.com.pritetec.inbox.api.RealtimeEvent
import br.com.pritetec.inbox.api.ServerEvent
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.eventsAfter
import br.com.pritetec.inbox.json
import br.com.pritetec.inbox.platform.DesktopFileStore
import br.com.pritetec.inbox.platform.MemorySecretStore
import br.com.pritetec.inbox.platform.NoopNotifier
import br.com.pritetec.inbox.platform.desktopHttpEngine
import br.com.pritetec.inbox.platform.openDesktopDatabase
import br.com.pritetec.inbox.signedIn
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Catch-up after each connection and live event ids, through AppController and ApiClient.eventsAfter. */
class EventSyncTest {
    @TempDir
    lateinit var dir: Path
    private val server = Loopback()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val closing = mutableListOf<() -> Unit>()

    @AfterTest
    fun close() {
        scope.cancel()
        closing.forEach { it() }
        server.close()
    }

    /** The app as MainKt builds it, with tokens but no saved user, so no session work starts. */
    private fun app(): AppController {
        val app = AppController(
            openDesktopDatabase(File(dir.toFile(), "inbox.db")), desktopHttpEngine(), MemorySecretStore(),
            DesktopFileStore(dir.toString()), NoopNotifier, scope,
        )
        app.session.setServerUrl(server.url)
        app.session.saveAuth(AuthResponse(accessToken = "a1", refreshToken = "r1"))
        closing += { app.api.http.close() }
        return app
    }

    private fun t(id: Long, at: String) =
        ThreadSummary(id = id, accountId = 1, lastMessageAt = at, folderIds = listOf(10))

    private fun afterParams() = server.calls.filter { it.path == "/v1/events" }.map { it.query }

    @Test
    fun catchUpPagesServerEventsIntoTheCachedLists() = runBlocking {
        server.on("GET /v1/events") {
            when (it.query) {
                "after=5" -> json("""{"last_id":7,"more":true,"events":[{"type":"thread.updated","event_id":6,
                    "thread_id":1,"thread":{"id":1,"account_id":1,"subject":"novo","last_message_at":"2024-03","folder_ids":[10]}}]}""")
                else -> json("""{"last_id":9,"more":false,"events":[{"type":"thread.deleted","event_id":"8","thread_id":"2"}]}""")
            }
        }
        val app = app()
        app.kv.put(EventSync.KEY, "5")
        app.inbox.cache.putList(ThreadFilter(folderId = 10), listOf(t(1, "2024-01"), t(2, "2024-02")))
        app.catchUpEvents()
        assertEquals(listOf("after=5", "after=7"), afterParams())
        assertEquals(listOf("novo"), app.inbox.cachedThreads(ThreadFilter(folderId = 10)).map { it.subject })
        assertEquals(9L, app.eventSync.lastId)
    }

    @Test
    fun noMarkOrAResetReplyDropsTheLocalCopy() = runBlocking {
        server.on("GET /v1/events") { json("""{"reset":true,"last_id":3,"more":true,"events":[]}""") }
        val app = app()
        val filter = ThreadFilter()
        fun fill() {
            app.inbox.cache.putList(filter, listOf(t(1, "2024-01")))
            app.inbox.cache.putDetail(ThreadDetail(t(1, "2024-01")))
        }
        fill()
        app.kv.put(EventSync.KEY, "50")
        app.catchUpEvents()
        assertEquals(3L, app.eventSync.lastId)
        assertEquals(emptyList(), app.inbox.cachedThreads(filter))
        assertEquals(true, app.inbox.cache.detailEntry(1)?.stale)

        // Signed out and back: no mark, so the copy is dropped and the catch-up starts at 0.
        fill()
        app.eventSync.forget()
        server.on("GET /v1/events") { json("""{"last_id":4,"more":false,"events":[]}""") }
        app.catchUpEvents()
        assertEquals(listOf("after=50", "after=0"), afterParams())
        assertEquals(emptyList(), app.inbox.cachedThreads(filter))
        assertEquals(4L, app.eventSync.lastId)
    }

    @Test
    fun liveIdsAdvanceTheMarkOnlyAfterTheirConnectionCaughtUp() = runBlocking {
        server.on("GET /v1/events") { json("""{"last_id":11,"more":false,"events":[]}""") }
        val api = signedIn(server).also { a -> closing += { a.http.close() } }
        val kv = MemoryKeyValueStore().apply { put(EventSync.KEY, "10") }
        val sync = EventSync(kv) { api.eventsAfter(it) }
        val applied = mutableListOf<Pair<RealtimeEvent, Boolean>>()
        val target = object : EventSync.Target {
            override suspend fun apply(event: RealtimeEvent, live: Boolean) { applied += event to live }
            override suspend fun reset() = error("não deveria descartar")
        }
        fun live(id: Long, connection: Int) = ServerEvent(RealtimeEvent.ThreadDeleted(id), id, connection)

        sync.live(live(12, 1), target)
        assertEquals(10L, sync.lastId) // connection 1 has not caught up yet
        sync.catchUp(1, target)
        assertEquals(12L, sync.lastId)
        sync.live(live(15, 1), target)
        assertEquals(15L, sync.lastId)
        sync.live(live(20, 2), target)
        assertEquals(15L, sync.lastId)
        assertTrue(applied.all { it.second })
        assertEquals(3, applied.size)
    }

    @Test
    fun coalescerRunsOnceForABurstAndOnceMoreForARequestDuringTheRun() = runTest {
        var runs = 0
        val coalescer = Coalescer(this, 1500) { runs++; delay(1000) }
        repeat(3) { coalescer.request() }
        delay(2000) // the action is running
        assertEquals(1, runs)
        coalescer.request()
        testScheduler.advanceUntilIdle()
        assertEquals(2, runs)
        assertEquals(5000L, currentTime)
    }
}
