package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.AuthState
import br.com.pritetec.inbox.api.MePatch
import br.com.pritetec.inbox.api.SessionExpiredException
import br.com.pritetec.inbox.api.changePassword
import br.com.pritetec.inbox.api.devices
import br.com.pritetec.inbox.api.revokeOtherDevices
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AuthTest {
    @Test
    fun signsInAndRefusesAWrongPassword() = withStub { rig ->
        val d = rig.admin()
        assertIs<AuthState.LoggedIn>(d.session.state.value)
        assertTrue(d.api.me().isSuperadmin)
        val e = assertFailsWith<ApiException> { rig.device().login(rig.settings.email, "errada") }
        assertEquals(401, e.status)
    }

    @Test
    fun expiredAccessIsRenewedWithARotatedRefreshToken() = withStub(1) { rig ->
        val d = rig.admin()
        val firstRefresh = d.session.refreshToken
        delay(1_200)
        assertEquals(rig.settings.email, d.api.me().email)
        assertNotEquals(firstRefresh, d.session.refreshToken)
        // O refresh antigo não vale mais: outro aparelho com ele perde a sessão.
        val thief = rig.device()
        thief.session.saveAuth(br.com.pritetec.inbox.api.AuthResponse("x", refreshToken = firstRefresh!!))
        assertFailsWith<SessionExpiredException> { thief.api.me() }
    }

    @Test
    fun unknownRouteIsMissingButTheServerHasNotMoved() = withStub { rig ->
        val d = rig.admin()
        val resp = d.api.authed(HttpMethod.Get, "/nao-existe")
        assertEquals(404, resp.status.value)
        assertTrue("Rota inexistente." in resp.bodyAsText())
        assertIs<AuthState.LoggedIn>(d.session.state.value)
    }

    @Test
    fun profilePrefsAndPassword() = withStub { rig ->
        val d = rig.admin()
        assertEquals("Chefe", d.api.patchMe(MePatch(name = "Chefe", jobTitle = "Diretor")).name)
        val prefs = buildJsonObject { put("tema", JsonPrimitive("escuro")) }
        assertEquals(prefs, d.api.patchPrefs(prefs).uiPrefs)
        d.api.changePassword(rig.settings.password, "nova-senha-123")
        rig.device().login(rig.settings.email, "nova-senha-123")
    }

    @Test
    fun devicesAreListedAndRevoked() = withStub { rig ->
        val mine = rig.admin()
        val other = rig.admin()
        assertEquals(2, mine.api.devices().size)
        assertEquals(1, mine.api.revokeOtherDevices(rig.settings.password))
        assertFailsWith<SessionExpiredException> { other.api.me() }
        assertEquals(listOf(true), mine.api.devices().map { it.current })
    }
}
