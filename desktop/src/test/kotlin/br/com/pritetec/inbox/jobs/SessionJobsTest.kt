/*
 * Tests sign-in and the session's life: reaching the main screen, failed passwords, a
 * second-factor prompt, token renewal, revocation, a moved server, startup loading and sign-out.
 * Login goes through LoginViewModel with update then submit. Its busy and error state, and the
 * session's AuthState, are checked with until. One test runs its own loopback HTTP server for the
 * login route and records each request body it receives.
 */
package br.com.pritetec.inbox.jobs

import br.com.pritetec.inbox.api.AuthState
import br.com.pritetec.inbox.api.DraftPut
import br.com.pritetec.inbox.ui.LoginViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Jobs 8–11: signing in and the session's work. */
class SessionJobsTest {
    @Test
    fun signInReachesTheMainScreenWithTheStubsAccountsAndThreads() = job {
        val main = signIn()
        until { app.accounts.value.size == 2 }
        // The unified view lists threads from every account.
        main.select(br.com.pritetec.inbox.ui.main.Selection.View("unified"))
        // The server's page, not the cached rows shown while it loads.
        until { !main.lists.state.value.loading && main.lists.state.value.items.isNotEmpty() }
        assertTrue(main.lists.state.value.items.any { it.subject == "Boletos do mês" })
    }

    @Test
    fun aWrongPasswordStaysOnTheLoginScreenWithTheReason() = job {
        val login = LoginViewModel(app, platform, scope)
        login.update { copy(serverUrl = stub.url, email = stub.settings.email, password = "errada") }
        login.submit()
        // Both conditions are needed: error alone could be read while a request is still busy.
        until { !login.state.value.busy && login.state.value.error != null }
        assertEquals("E-mail, senha ou código incorretos.", login.state.value.error)
        // No user is set after a failed login.
        assertEquals(null, app.session.user)
    }

    /** The stand-in has no second factor: a loopback server answers as a server that asks for one. */
    @Test
    fun aServerThatAsksForTheAuthenticatorCodeGetsItOnTheNextTry() = job {
        val sent = mutableListOf<String>()
        // Port 0 lets the system pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/v1/auth/login") { ex ->
            val body = ex.requestBody.readBytes().decodeToString().also { synchronized(sent) { sent += it } }
            // A body without a "totp" key gets 422 totp_required. One with it gets 401
            // unauthorized, so the second try fails with the wrong-credentials message.
            val (status, code) = if ("\"totp\"" in body) 401 to "unauthorized" else 422 to "totp_required"
            val answer = """{"error":{"code":"$code","message":"$code"}}""".toByteArray()
            ex.sendResponseHeaders(status, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        server.start()
        try {
            val login = LoginViewModel(app, platform, scope)
            login.update { copy(serverUrl = "http://127.0.0.1:${server.address.port}", email = "a@b.com", password = "x") }
            login.submit()
            // needsTotp is set by the 422 answer, along with the prompt checked next.
            until { !login.state.value.busy && login.state.value.needsTotp }
            assertEquals("Digite o código de 6 dígitos do autenticador.", login.state.value.error)
            login.update { copy(totp = " 123456 ") }
            login.submit()
            until { !login.state.value.busy && login.state.value.error != null }
            // The code typed with spaces arrives trimmed as "123456" in the last request body.
            assertTrue("\"totp\":\"123456\"" in synchronized(sent) { sent.last() })
            assertEquals("E-mail, senha ou código incorretos.", login.state.value.error)
        } finally {
            // stop(0) shuts the server without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun theSessionOutlivesItsAccessTokenAndEndsAsExpiredWhenTheDeviceIsRevoked() = job {
        signIn()
        // Every access token runs out: the next call renews it with the refresh token.
        stub.state.tx { access.clear() }
        assertEquals(stub.settings.email, app.api.me().email)
        assertTrue(app.session.state.value is AuthState.LoggedIn)
        // "Sair dos outros aparelhos" on another device: the refresh token stops working too.
        stub.state.tx { devices.values.filter { it.active }.forEach { dropDevice(it) } }
        // The call is expected to fail, so it is wrapped. The session state is what the test
        // checks.
        runCatching { app.api.me() }
        until { app.session.state.value == AuthState.LoggedOut(expired = true) }
    }

    @Test
    fun anAddressThatNoLongerServesTheApiSignsOutAsMoved() = job {
        signIn()
        // The address now answers "Rota inexistente." to every route, /me included.
        app.session.setServerUrl(stub.url + "/antigo")
        runCatching { app.api.me() }
        // A moved server signs out with both expired and moved set.
        until { app.session.state.value == AuthState.LoggedOut(expired = true, moved = true) }
    }

    @Test
    fun theSessionStartLoadsTheMailboxesConnectsAndBringsTheDraftsOfOtherDevices() = job {
        // The draft exists on the server before sign-in, so the session start must fetch it.
        stub.admin().api.putDraft("rascunho-celular", DraftPut(null, null, buildJsonObject { put("subject", "Do celular") }))
        signIn()
        until { app.accounts.value.size == 2 }
        until { app.drafts.get("rascunho-celular")?.payload?.subject == "Do celular" }
        // The cache is keyed to the signed-in user's id, stored as text.
        assertEquals(app.session.user?.id.toString(), app.kv.get("cache_user_id"))
    }

    @Test
    fun signingOutSavesThePrefsEndsTheDeviceAndClearsTheLocalMail() = job {
        signIn()
        // Waits for unread mail so the later drop to zero shows local mail was cleared.
        until { app.unread.value > 0 }
        app.prefs.setBool("show_views", true)
        val device = app.session.deviceId!!
        // Avatar → "Sair desta conta" → Sair runs logoutFromUserMenu, which is this call.
        app.logout()
        // logout leaves a plain LoggedOut, with neither expired nor moved.
        assertEquals(AuthState.LoggedOut(), app.session.state.value)
        stub.state.tx {
            // The preference set just before logout reached the server's user record.
            assertEquals(JsonPrimitive(true), users.values.first { it.email == settings.email }.prefs["show_views"])
            assertFalse(devices.getValue(device).active)
        }
        // Unread count and accounts go to empty once local mail is cleared.
        until { app.unread.value == 0 && app.accounts.value.isEmpty() }
    }
}
