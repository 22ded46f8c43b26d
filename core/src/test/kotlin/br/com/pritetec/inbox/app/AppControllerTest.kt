/*
 * Tests how AppController joins the session, the thread cache, event sync, notifications and the
 * outbox queue, against the Loopback server. Each test builds the app through app(), with a
 * database in a temporary folder and a scope on Dispatchers.IO. close() cancels that scope first,
 * then runs the registered closers in reverse order, then stops the server. Events come either
 * from catchUpEvents, which pages /v1/events by after= marks, or as live frames passed through
 * EventSync into ServerEventHandler. The tests then inspect the cached lists, the stored mark, the
 * recorded notifications and the queued sends. The Coalescer test runs on runTest's virtual time.
 */
package br.com.pritetec.inbox.app

import br.com.pritetec.inbox.ANA
import br.com.pritetec.inbox.ANA_JSON
import br.com.pritetec.inbox.Loopback
import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.AuthResponse
import br.com.pritetec.inbox.api.AuthState
import br.com.pritetec.inbox.api.MemoryKeyValueStore
import br.com.pritetec.inbox.api.OutboxRequest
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
import br.com.pritetec.inbox.platform.Notifier
import br.com.pritetec.inbox.platform.desktopHttpEngine
import br.com.pritetec.inbox.signedIn
import br.com.pritetec.inbox.stop
import br.com.pritetec.inbox.until
import br.com.pritetec.inbox.TestDb
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.io.TempDir
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** AppController joining session, cache, events and notices, against a loopback server. */
class AppControllerTest {
    @TempDir
    lateinit var dir: Path
    private val server = Loopback()
    /**
     * Under the SupervisorJob, a failing child does not cancel the other coroutines the app starts
     * in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val closing = mutableListOf<() -> Unit>()

    @AfterTest
    fun close() {
        // The scope is stopped first so no coroutine touches the database. Closers then run in
        // reverse, closing the HTTP engine before the database, and the server goes last.
        scope.stop()
        closing.asReversed().forEach { it() }
        server.close()
    }

    /** The app as MainKt builds it, with tokens but no saved user, so no session work starts. */
    private fun app(notifier: Notifier = NoopNotifier): AppController {
        val app = AppController(
            TestDb(dir.toFile()).also { d -> closing += d::close }.db, desktopHttpEngine(), MemorySecretStore(),
            DesktopFileStore(dir.toString()), notifier, scope,
        )
        app.session.setServerUrl(server.url)
        app.session.saveAuth(AuthResponse(accessToken = "a1", refreshToken = "r1"))
        // The closer is added after the database's, so the reversed run closes this engine first.
        closing += { app.api.http.close() }
        return app
    }

    /**
     * t() builds a minimal summary filed in folder 10. The at string sets its last-message time.
     */
    private fun t(id: Long, at: String) =
        ThreadSummary(id = id, accountId = 1, lastMessageAt = at, folderIds = listOf(10))

    /**
     * Returns the query string of each /v1/events request, in the order it was made.
     */
    private fun afterParams() = server.calls.filter { it.path == "/v1/events" }.map { it.query }

    @Test
    fun catchUpPagesServerEventsIntoTheCachedLists() = runBlocking {
        server.on("GET /v1/events") {
            // The after=5 page reports last_id 7 with more=true. Any other query gets the final
            // page, last_id 9, with a deletion whose ids arrive as strings.
            when (it.query) {
                "after=5" -> json("""{"last_id":7,"more":true,"events":[{"type":"thread.updated","event_id":6,
                    "thread_id":1,"thread":{"id":1,"account_id":1,"subject":"novo","last_message_at":"2024-03","folder_ids":[10]}}]}""")
                else -> json("""{"last_id":9,"more":false,"events":[{"type":"thread.deleted","event_id":"8","thread_id":"2"}]}""")
            }
        }
        val app = app()
        app.kv.put(EventSync.KEY, "5")
        // Seeds folder 10 with threads 1 and 2, so the update and the deletion each have something
        // to change.
        app.inbox.cache.putList(ThreadFilter(folderId = 10), listOf(t(1, "2024-01"), t(2, "2024-02")))
        app.catchUpEvents()
        // The second request uses the last_id of the first page as its after value.
        assertEquals(listOf("after=5", "after=7"), afterParams())
        // Thread 1 takes the new subject, thread 2 is removed, and the list keeps one entry.
        assertEquals(listOf("novo"), app.inbox.cachedThreads(ThreadFilter(folderId = 10)).map { it.subject })
        assertEquals(9L, app.eventSync.lastId)
    }

    @Test
    fun noMarkOrAResetReplyDropsTheLocalCopy() = runBlocking {
        // The reply asks for a reset and reports more=true with no events.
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
        // The reset sets the mark to 3, empties the cached list, and keeps the detail marked
        // stale.
        assertEquals(3L, app.eventSync.lastId)
        assertEquals(emptyList(), app.inbox.cachedThreads(filter))
        assertEquals(true, app.inbox.cache.detailEntry(1)?.stale)

        // Signed out and back: no mark, so the copy is dropped and the catch-up starts at 0.
        fill()
        // forget() clears the mark, so the next catch-up starts from after=0 and drops the cache
        // again.
        app.eventSync.forget()
        server.on("GET /v1/events") { json("""{"last_id":4,"more":false,"events":[]}""") }
        app.catchUpEvents()
        // The reset reply, despite more=true, is not followed by another page request.
        assertEquals(listOf("after=50", "after=0"), afterParams())
        assertEquals(emptyList(), app.inbox.cachedThreads(filter))
        assertEquals(4L, app.eventSync.lastId)
    }

    @Test
    fun liveIdsAdvanceTheMarkOnlyAfterTheirConnectionCaughtUp() = runBlocking {
        server.on("GET /v1/events") { json("""{"last_id":11,"more":false,"events":[]}""") }
        val api = signedIn(server).also { a -> closing += { a.http.close() } }
        val kv = MemoryKeyValueStore().apply { put(EventSync.KEY, "10") }
        // EventSync reads and writes its mark in kv and fetches pages through eventsAfter.
        val sync = EventSync(kv) { api.eventsAfter(it) }
        val applied = mutableListOf<Pair<RealtimeEvent, Boolean>>()
        val target = object : EventSync.Target {
            override suspend fun apply(event: RealtimeEvent, live: Boolean) { applied += event to live }
            // Fails the test if sync ever asks the target to reset.
            override suspend fun reset() = error("não deveria descartar")
        }
        // Builds a live deletion whose event id is id, received on the given connection number.
        fun live(id: Long, connection: Int) = ServerEvent(RealtimeEvent.ThreadDeleted(id), id, connection)

        sync.live(live(12, 1), target)
        assertEquals(10L, sync.lastId) // connection 1 has not caught up yet
        // Catching up connection 1 gets last_id 11 from the server, but the mark moves to 12, the
        // live id already applied.
        sync.catchUp(1, target)
        assertEquals(12L, sync.lastId)
        sync.live(live(15, 1), target)
        assertEquals(15L, sync.lastId)
        // Connection 2 has not caught up, so its id 20 leaves the mark at 15.
        sync.live(live(20, 2), target)
        assertEquals(15L, sync.lastId)
        // All three live events were applied as live, including the one that arrived before
        // catch-up.
        assertTrue(applied.all { it.second })
        assertEquals(3, applied.size)
    }

    @Test
    fun coalescerRunsOnceForABurstAndOnceMoreForARequestDuringTheRun() = runTest {
        val runs = mutableListOf<Long>()
        // With a 1 500 ms delay, the burst at time 0 runs once at 1 500 and finishes at 2 500. The
        // request at 2 000 arrives during that run, and it runs again at 2 500 + 1 500 = 4 000.
        val coalescer = Coalescer(this, 1500) { runs += currentTime; delay(1000) }
        repeat(3) { coalescer.request() }
        delay(2000) // the action is running
        coalescer.request()
        delay(10_000)
        assertEquals(listOf(1500L, 4000L), runs)
    }

    @Test
    fun signInKeepsOnlyThisUsersCacheAndSignOutClearsIt() = runBlocking {
        server.on("GET /v1/me") { json(ANA_JSON) }
        server.on("GET /v1/accounts") { json("[]") }
        server.on("POST /v1/auth/logout") { json("{}") }
        val app = app()
        val list = ThreadFilter()
        // The stored owner id 1 matches the test user, so the seeded list survives the sign-in.
        app.kv.put("cache_user_id", "1")
        app.inbox.cache.putList(list, listOf(t(1, "2024-01")))
        app.session.updateUser(ANA)
        // The accounts request shows that session work has begun.
        until { server.count("GET /v1/accounts") > 0 } // the session started
        assertEquals(listOf(1L), app.inbox.cachedThreads(list).map { it.id })

        app.logout()
        // Logout is sent with the current token, then the refresh token and the cached list are
        // cleared.
        assertEquals("Bearer a1", server.calls.single { it.path == "/v1/auth/logout" }.auth)
        assertTrue(app.session.state.value is AuthState.LoggedOut)
        assertNull(app.session.refreshToken)
        assertEquals(emptyList(), app.inbox.cachedThreads(list))
        delay(500) // the session's work stops a moment after the sign-out, as the login screen shows

        // Someone else's cache is gone before the next user sees it.
        app.kv.put("cache_user_id", "2")
        app.kv.put(EventSync.KEY, "30")
        app.inbox.cache.putList(list, listOf(t(1, "2024-01")))
        app.session.saveAuth(AuthResponse(accessToken = "a2", refreshToken = "r2", user = ANA))
        until { app.kv.get("cache_user_id") == "1" }
        assertEquals(emptyList(), app.inbox.cachedThreads(list))
        assertNull(app.eventSync.lastId)
    }

    @Test
    fun newMailNotifiesOnlyForLiveIncomingInboxMailOfChosenAccounts() = runBlocking {
        server.on("GET /v1/accounts") {
            // Account 1 has an inbox folder 10 and a sent folder 11. Account 2 has no folders.
            json("""[{"id":1,"email":"a@x.com","folders":[{"id":10,"path":"INBOX","name":"Entrada","special_use":"inbox"},
                {"id":11,"path":"Sent","name":"Enviados","special_use":"sent"}]},{"id":2,"email":"b@x.com"}]""")
        }
        server.on("PATCH /v1/me/prefs") { json(ANA_JSON) }
        val shown = mutableListOf<Triple<String, String, Long?>>()
        val app = app(object : Notifier {
            override fun notify(title: String, body: String, threadId: Long?) { shown += Triple(title, body, threadId) }
        })
        // Loads the accounts so the handler knows each folder's special use.
        app.inbox.refreshAccounts()
        val handler = ServerEventHandler(app)
        // mail() builds a live MessageNew for thread 7 with an empty subject and no event id.
        fun mail(folder: Long, direction: String = "in", account: Long = 1) = ServerEvent(
            RealtimeEvent.MessageNew(7, account, folder, direction, "", Address("Bia", "bia@x.com")), null,
        )
        app.eventSync.live(mail(10), handler)
        // The sender's name is the title, the empty subject becomes "(sem assunto)", and the
        // thread id is passed on.
        assertEquals(listOf(Triple("Bia", "(sem assunto)", 7L as Long?)), shown)

        // Each following event must stay silent: a catch-up event, one in the sent folder, an
        // outgoing one, one from an account not chosen for notices, and one while notices are
        // paused.
        handler.apply(mail(10).event, live = false)
        app.eventSync.live(mail(11), handler)
        app.eventSync.live(mail(10, direction = "out"), handler)
        app.prefs.update(mapOf("notify_accounts" to JsonArray(listOf(JsonPrimitive(2)))))
        app.eventSync.live(mail(10), handler)
        app.prefs.update(mapOf("notify_accounts" to JsonArray(listOf(JsonPrimitive(1))), "notifications_paused" to JsonPrimitive(true)))
        app.eventSync.live(mail(10), handler)
        assertEquals(1, shown.size)
    }

    @Test
    fun outboxFramesFromTheServerMoveTheQueuedSend() = runBlocking {
        val app = app()
        val handler = ServerEventHandler(app)
        // Queues two sends, u1 and u2, for account 3 on thread 40.
        for (uuid in listOf("u1", "u2")) app.queue.enqueue(OutboxRequest(uuid, accountId = 3), threadId = 40)
        // Frames are parsed as received on connection 1. A null parse result would fail the test
        // here.
        suspend fun frame(text: String) = app.eventSync.live(ServerEvent.parse(text, 1)!!, handler)
        // The first frame carries an event id and gives thread_id as a string.
        frame("""{"type":"outbox.updated","event_id":3,"client_uuid":"u1","status":"sent","delivery_status":"delivered","thread_id":"40"}""")
        // The second frame has no event id and reports a server-side failure with an error text.
        frame("""{"type":"outbox.updated","client_uuid":"u2","status":"failed","error":"Caixa cheia."}""")
        val sent = app.queue.outboxItem("u1")!!
        assertEquals("sent" to "delivered", sent.status to sent.delivery_status)
        val failed = app.queue.outboxItem("u2")!!
        assertEquals("Caixa cheia.", failed.error)
        // The failed item keeps the server's error text and counts as failed on the server.
        assertTrue(app.queue.failedOnServer(failed))
    }
}
