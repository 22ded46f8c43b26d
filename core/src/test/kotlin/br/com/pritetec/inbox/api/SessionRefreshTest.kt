/*
 * Checks the session rules of ApiClient and SessionManager against the Loopback server. Each test
 * registers route handlers, builds a client signed in with tokens a1/r1 through api(), makes API
 * calls, and then checks the recorded calls, the session state and the stored tokens. The cases
 * cover renewal after a 401 (shared by concurrent callers, ended by a second 401 or by a refused
 * refresh), holding renewals after 503 or 429, treating missing routes as a moved server, renewal
 * after a restart, parsing the error envelope, login with TOTP, and resumable attachment
 * downloads. Clients made through api() or added to clients have their HTTP engines closed after
 * each test, before the server stops.
 */
package br.com.pritetec.inbox.api

import br.com.pritetec.inbox.ANA_JSON
import br.com.pritetec.inbox.Loopback
import br.com.pritetec.inbox.ROUTE_MISSING
import br.com.pritetec.inbox.Reply
import br.com.pritetec.inbox.authJson
import br.com.pritetec.inbox.json
import br.com.pritetec.inbox.platform.MemorySecretStore
import br.com.pritetec.inbox.platform.desktopHttpEngine
import br.com.pritetec.inbox.signedIn
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The session rules of ApiClient + SessionManager against a loopback server. */
class SessionRefreshTest {
    /**
     * A fresh server per test instance keeps route handlers and recorded calls from one test out
     * of the next.
     */
    private val server = Loopback()
    private val clients = mutableListOf<ApiClient>()

    /**
     * Passing now gives the client a fake clock for the hold tests, and passing secrets lets a
     * test read back the refresh token the session stored.
     */
    private fun api(now: (() -> Long)? = null, secrets: MemorySecretStore = MemorySecretStore()) =
        signedIn(server, secrets = secrets, now = now).also { clients += it }

    @AfterTest
    fun close() {
        // Each tracked client's engine is closed before the server stops. Handlers that sleep run
        // on the server's pool, which close() shuts down.
        clients.forEach { it.http.close() }
        server.close()
    }

    /** /me answers Ana for the token "a2" and 401 for any other. */
    private fun meAcceptsOnly(token: String) = server.on("GET /v1/me") {
        // The whole Authorization header is compared, so the initial a1 token gets 401 and only a
        // renewed token passes.
        if (it.auth == "Bearer $token") json(ANA_JSON) else json("{}", 401)
    }

    @Test
    fun concurrent401sRenewOnceAndRetryWithTheNewToken() = runBlocking {
        meAcceptsOnly("a2")
        server.on("POST /v1/auth/refresh") {
            Thread.sleep(300) // every request gets its 401 before the renewal ends
            json(authJson("a2", "r2"))
        }
        val secrets = MemorySecretStore()
        val api = api(secrets = secrets)
        // The five me() calls run concurrently on runBlocking's thread. Each gets its 401 while
        // the refresh is still sleeping, and all five must end up with the user once the single
        // renewal finishes.
        val users = (1..5).map { async { api.me() } }.awaitAll()
        assertTrue(users.all { it.id == 1L })
        // Only one refresh request reaches the server for all five 401s.
        assertEquals(1, server.count("POST /v1/auth/refresh"))
        // The renewal sends the old refresh token r1 in its body.
        assertTrue(server.calls.first { it.path == "/v1/auth/refresh" }.body.contains("\"refresh_token\":\"r1\""))
        // After renewal the rotated refresh token r2 is in the secret store and the access token
        // a2 is in memory.
        assertEquals("r2", secrets.get(SessionManager.SECRET_REFRESH))
        assertEquals("a2", api.session.accessToken)
    }

    @Test
    fun aReplyLandingAfterTheSignOutLeavesThePlainSignOut() = runBlocking {
        // The /me reply is held for 300 ms, so it lands after the logout that runs 100 ms in.
        server.on("GET /v1/me") { Thread.sleep(300); json(ANA_JSON) }
        server.on("POST /v1/auth/logout") { json("{}") }
        val api = api()
        val me = async { api.me() }
        delay(100)
        api.logout()
        // await() would rethrow a failure, so the late reply must complete normally and must not
        // turn the sign-out into an expired one.
        me.await()
        assertEquals(AuthState.LoggedOut(), api.session.state.value)
    }

    @Test
    fun secondUnauthorizedAfterRenewalEndsTheSession() = runBlocking {
        // /me rejects every token, including the renewed one.
        server.on("GET /v1/me") { json("{}", 401) }
        server.on("POST /v1/auth/refresh") { json(authJson("a2", "r2")) }
        val api = api()
        assertFailsWith<SessionExpiredException> { api.me() }
        // Two /me requests are expected: the first and a single retry after renewal, with no
        // further loop.
        assertEquals(2, server.count("GET /v1/me"))
        // A second 401 after renewal marks the session expired but not moved, and both tokens are
        // cleared.
        assertEquals(AuthState.LoggedOut(expired = true, moved = false), api.session.state.value)
        assertNull(api.session.refreshToken)
        assertNull(api.session.accessToken)
    }

    @Test
    fun refreshRefusedWith401Or403EndsTheSession() = runBlocking {
        // Re-registering a route replaces the earlier handler in the map, so each status gets its
        // own refresh answer and a fresh client.
        for (status in listOf(401, 403)) {
            server.on("GET /v1/me") { json("{}", 401) }
            server.on("POST /v1/auth/refresh") { json("""{"error":{"code":"x","message":"revogado"}}""", status) }
            val api = api()
            assertFailsWith<SessionExpiredException> { api.me() }
            assertEquals(AuthState.LoggedOut(expired = true), api.session.state.value, "refresh $status")
            assertNull(api.session.refreshToken)
        }
    }

    @Test
    fun serverDownKeepsTheSessionAndHoldsTheNextRenewal() = runBlocking {
        // The clock is a var captured by the lambda, so the test moves time forward by assigning
        // to it.
        var clock = 1_000_000L
        server.on("GET /v1/me") { json("{}", 401) }
        server.on("POST /v1/auth/refresh") {
            Reply(503, """{"error":{"code":"internal","message":"fora do ar"}}""", mapOf("Retry-After" to "120"))
        }
        val api = api(now = { clock })
        // A 503 from the refresh surfaces as an ApiException that carries the server's message,
        // and it keeps both the refresh token and the LoggedIn state.
        val first = assertFailsWith<ApiException> { api.me() }
        assertEquals(503, first.status)
        assertEquals("fora do ar", first.message)
        assertEquals("r1", api.session.refreshToken)
        assertTrue(api.session.state.value is AuthState.LoggedIn)
        // Retry-After 120 is cut to 30 s while the server is down.
        assertEquals(30_000L, api.refreshWaitMs())
        // During the hold the server is not asked again and the same error comes back.
        val held = assertFailsWith<ApiException> { api.me() }
        assertEquals(503, held.status)
        // The held call was answered locally, so the server has still seen only one refresh.
        assertEquals(1, server.count("POST /v1/auth/refresh"))
        // Adding 30 001 ms moves the clock from 1 000 000 to 1 030 001, just past the 30 000 ms
        // hold, so the next call asks the server again.
        clock += 30_001
        assertFailsWith<ApiException> { api.me() }
        assertEquals(2, server.count("POST /v1/auth/refresh"))
    }

    @Test
    fun rateLimitedRenewalWaitsForRetryAfter() = runBlocking {
        // This clock never moves, so the 7 s hold stays in force for the rest of the test.
        val clock = 5_000L
        server.on("GET /v1/me") { json("{}", 401) }
        server.on("POST /v1/auth/refresh") { Reply(429, "", mapOf("Retry-After" to "7")) }
        val api = api(now = { clock })
        assertEquals(429, assertFailsWith<ApiException> { api.me() }.status)
        // Retry-After 7 becomes a 7 000 ms hold.
        assertEquals(7_000L, api.refreshWaitMs())
        val local = assertFailsWith<ApiException> { api.me() }
        // During the hold the client fails without contacting the server, using the code
        // rate_limited.
        assertEquals("rate_limited", local.code)
        assertEquals(1, server.count("POST /v1/auth/refresh"))
    }

    @Test
    fun routeMissingOnMeOrOnRefreshMeansTheServerMoved() = runBlocking {
        // ROUTE_MISSING is the not_found 404 envelope the server sends for unknown routes.
        server.on("GET /v1/me") { ROUTE_MISSING }
        val api = api()
        val e = assertFailsWith<SessionExpiredException> { api.me() }
        assertEquals(SERVER_MOVED_MESSAGE, e.message)
        // A missing /me route ends the session with both expired and moved set, and clears the
        // refresh token.
        assertEquals(AuthState.LoggedOut(expired = true, moved = true), api.session.state.value)
        assertNull(api.session.refreshToken)

        // The second case reaches the same end through the refresh route: /me answers 401 and the
        // refresh endpoint is missing.
        server.on("GET /v1/me") { json("{}", 401) }
        server.on("POST /v1/auth/refresh") { ROUTE_MISSING }
        val other = api()
        assertFailsWith<SessionExpiredException> { other.me() }
        assertEquals(AuthState.LoggedOut(expired = true, moved = true), other.session.state.value)
    }

    @Test
    fun routeMissingElsewhereMovesOnlyWhenMeIsMissingToo() = runBlocking {
        server.on("GET /v1/threads/5") { ROUTE_MISSING }
        server.on("GET /v1/me") { json(ANA_JSON) }
        val api = api()
        // A missing thread route alone stays an ordinary 404 ApiException and leaves the session
        // signed in.
        val e = assertFailsWith<ApiException> { api.thread(5) }
        assertEquals(404, e.status)
        assertTrue(api.session.state.value is AuthState.LoggedIn)
        // The client checked /me exactly once, with the current token a1, before deciding the
        // server had not moved.
        assertEquals("Bearer a1", server.calls.single { it.path == "/v1/me" }.auth)

        // Once /me is missing as well, the same thread call ends the session as moved.
        server.on("GET /v1/me") { ROUTE_MISSING }
        assertFailsWith<SessionExpiredException> { api.thread(5) }
        assertEquals(AuthState.LoggedOut(expired = true, moved = true), api.session.state.value)
    }

    @Test
    fun restartedAppRenewsBeforeItsFirstCall() = runBlocking {
        meAcceptsOnly("a2")
        server.on("POST /v1/auth/refresh") { json(authJson("a2", "r2")) }
        val kv = MemoryKeyValueStore()
        val secrets = MemorySecretStore()
        // The first client writes the tokens and user into kv and secrets, then closes. Only the
        // stores carry over to the next client.
        signedIn(server, kv, secrets).http.close()
        // A new process: same stores, no access token in memory.
        val session = SessionManager(kv, secrets)
        // The user is read back from the stores, so the state is LoggedIn before any request is
        // made.
        assertEquals(AuthState.LoggedIn(User(1, "Ana", "ana@empresa.com")), session.state.value)
        val api = ApiClient(desktopHttpEngine(), session).also { clients += it }
        api.me()
        // The refresh is sent before the first real call, and /me then succeeds with a2.
        assertEquals(listOf("/v1/auth/refresh", "/v1/me"), server.calls.map { it.path })
        // The refresh request carries no Authorization header.
        assertEquals(null, server.calls[0].auth)

        // Without a refresh token the session ends before anything is sent.
        secrets.remove(SessionManager.SECRET_REFRESH)
        val bare = ApiClient(desktopHttpEngine(), SessionManager(kv, secrets)).also { clients += it }
        assertFailsWith<SessionExpiredException> { bare.me() }
        // The call count stays at 2, so nothing was sent for the client without a refresh token.
        assertEquals(2, server.calls.size)
    }

    @Test
    fun errorEnvelopeBecomesApiException() = runBlocking {
        server.on("GET /v1/accounts") {
            // The only 2048 in this reply is in the message text, yet receivedBytes must equal
            // 2048. The extra account_id field must come out as accountId.
            json("""{"error":{"code":"upload_offset","message":"esperava 2048 bytes"},"account_id":7}""", 409)
        }
        // A non-JSON 502 body falls back to code internal and the message "HTTP 502", and it
        // counts as transient.
        server.on("GET /v1/projects") { Reply(502, "<html>Bad gateway</html>") }
        val api = api()
        val conflict = assertFailsWith<ApiException> { api.accounts() }
        assertEquals(409, conflict.status)
        assertEquals("upload_offset", conflict.code)
        assertEquals("esperava 2048 bytes", conflict.message)
        assertEquals(2048L, conflict.receivedBytes)
        assertEquals(7L, conflict.accountId)
        val gateway = assertFailsWith<ApiException> { api.projects() }
        assertEquals("internal", gateway.code)
        assertEquals("HTTP 502", gateway.message)
        assertTrue(gateway.isTransient)
    }

    @Test
    fun loginSavesTheSessionAndAsksForTotpWhenTheServerWantsIt() = runBlocking {
        server.on("POST /v1/auth/login") {
            // The login succeeds only when the body has a totp field. Otherwise it answers 422
            // with totp_required.
            if (it.body.contains("\"totp\"")) {
                json("""{"access_token":"a9","refresh_token":"r9","device_id":42,"device_key":"k1","user":$ANA_JSON}""")
            } else json("""{"error":{"code":"totp_required","message":"totp_required"}}""", 422)
        }
        val device = DeviceInfo("desktop", "pc")
        // The URL here ends in /v1/, yet the login still hits the route /v1/auth/login.
        val session = SessionManager(MemoryKeyValueStore(), MemorySecretStore()).apply { setServerUrl(server.url + "/v1/") }
        val api = ApiClient(desktopHttpEngine(), session).also { clients += it }
        // The totp_required code is shown to the user as a prompt for the authenticator code.
        val e = assertFailsWith<ApiException> { api.login(LoginRequest("ana@empresa.com", "x", device = device)) }
        assertEquals("Informe o código do autenticador (TOTP).", e.message)
        // The third argument is the TOTP code. With it, the login stores the tokens and the device
        // id and key.
        api.login(LoginRequest("ana@empresa.com", "x", "123456", device))
        assertEquals("a9", session.accessToken)
        assertEquals("r9", session.refreshToken)
        assertEquals(42L, session.deviceId)
        assertEquals("k1", session.deviceKey)
        // The device key belongs to the server it was issued by.
        session.setServerUrl("https://outro.example")
        assertNull(session.deviceKey)
    }

    @Test
    fun attachmentDownloadRenewsOnceAndSaysWhetherItResumed() = runBlocking {
        // honourRange switches the renewed request between a 206 partial body and a 200 full body.
        var honourRange = true
        server.on("GET /v1/attachments/5") {
            when {
                // Any token other than a2 gets 401, so the first try with a1 forces one renewal.
                it.auth != "Bearer a2" -> json("{}", 401)
                honourRange -> Reply(206, "resto")
                else -> Reply(200, "arquivo inteiro")
            }
        }
        server.on("POST /v1/auth/refresh") { json(authJson("a2", "r2")) }
        val api = api()
        // download() records the flag passed to onStart and gathers the chunks into a string.
        suspend fun download(): Pair<Boolean?, String> {
            var resumed: Boolean? = null
            val bytes = java.io.ByteArrayOutputStream()
            api.downloadAttachment(5, fromByte = 10, onStart = { resumed = it }, onChunk = { bytes.write(it) })
            return resumed to bytes.toString()
        }
        assertEquals(true to "resto", download())
        val asked = server.calls.filter { it.path == "/v1/attachments/5" }
        // Exactly two requests are made: one with the old token and one retry with the renewed
        // token.
        assertEquals(listOf("Bearer a1", "Bearer a2"), asked.map { it.auth })
        // fromByte = 10 is sent as the Range header bytes=10-.
        assertEquals("bytes=10-", asked.last().headers["range"])
        honourRange = false
        // A 200 reply reports resumed = false and delivers the whole file.
        assertEquals(false to "arquivo inteiro", download())

        server.on("GET /v1/attachments/5") { json("{}", 401) }
        // The attachment now rejects even a2. The renewal succeeds, the retry still gets 401, and
        // the session ends as expired.
        assertFailsWith<SessionExpiredException> { download() }
        assertEquals(AuthState.LoggedOut(expired = true), api.session.state.value)
    }

    @Test
    fun callStillRunningAfterSignOutLeavesAPlainSignOut() = runBlocking {
        server.on("POST /v1/auth/logout") { json("{}") }
        val api = api()
        api.logout()
        assertEquals(AuthState.LoggedOut(), api.session.state.value)
        // A call made after logout fails with SessionExpiredException but leaves the plain
        // LoggedOut state, without the expired flag.
        assertFailsWith<SessionExpiredException> { api.me() } // e.g. a session job not yet stopped
        assertEquals(AuthState.LoggedOut(), api.session.state.value)
    }
}
