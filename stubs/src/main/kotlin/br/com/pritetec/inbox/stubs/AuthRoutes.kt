// Stand-in for the backend server: sign-in, token renewal, the user's own profile and the connected devices.
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AuthResponse
import br.com.pritetec.inbox.api.ConnectedDevice
import br.com.pritetec.inbox.api.LoginRequest
import br.com.pritetec.inbox.api.MePatch
import br.com.pritetec.inbox.api.PrefsRequest
import br.com.pritetec.inbox.api.RefreshRequest
import br.com.pritetec.inbox.api.RevokedCount
import br.com.pritetec.inbox.api.User
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

fun Route.authRoutes(state: StubState) {
    post("/auth/login") {
        val req = call.body(LoginRequest.serializer())
        val auth = state.tx {
            val u = userByEmail(req.email)
            if (u == null || u.password != req.password) fail(HttpStatusCode.Unauthorized, "E-mail, senha ou código incorretos.")
            if (u.disabled) fail(HttpStatusCode.Forbidden, "Este usuário está desativado.")
            // A chave guardada pelo aparelho o reconhece; sem ela (ou de outro usuário), é um aparelho novo.
            val known = devices.values.firstOrNull { it.userId == u.id && req.device.key != null && it.key == req.device.key }
            val device = known?.also { it.active = true; it.name = req.device.name }
                ?: DeviceRec(newId(), u.id, req.device.platform, req.device.name, UUID.randomUUID().toString(), isoOf(now()))
                    .also { devices[it.id] = it }
            val (a, r) = issueTokens(device)
            emit("device.login", setOf(u.id)) { put("device_id", device.id); put("platform", device.platform); put("name", device.name) }
            AuthResponse(a, isoOf(access.getValue(a).expiresAt), r, device.id, u.toUser(), device.key)
        }
        call.reply(AuthResponse.serializer(), auth)
    }

    post("/auth/refresh") {
        val req = call.body(RefreshRequest.serializer())
        val auth = state.tx {
            val device = refresh[req.refreshToken]?.let { devices[it] }?.takeIf { it.active }
                ?: fail(HttpStatusCode.Unauthorized, "Sessão encerrada.")
            val u = users.getValue(device.userId)
            if (u.disabled) fail(HttpStatusCode.Unauthorized, "Sessão encerrada.")
            val (a, r) = issueTokens(device, old = req.refreshToken)
            AuthResponse(a, isoOf(access.getValue(a).expiresAt), r, device.id, u.toUser())
        }
        call.reply(AuthResponse.serializer(), auth)
    }

    post("/auth/logout") {
        val c = call.caller(state)
        state.tx { devices[c.deviceId]?.let(::dropDevice) }
        call.ok()
    }

    get("/me") { call.reply(User.serializer(), call.caller(state).user.toUser()) }

    patch("/me") {
        val c = call.caller(state)
        val p = call.body(MePatch.serializer())
        val user = state.tx {
            p.name?.let { if (it.isBlank()) invalid("Informe o nome."); c.user.name = it.trim() }
            p.jobTitle?.let { c.user.jobTitle = it.ifBlank { null } }
            adminChanged("me", "updated", setOf(c.user.id), c) { put("id", c.user.id) }
            c.user.toUser()
        }
        call.reply(User.serializer(), user)
    }

    patch("/me/prefs") {
        val c = call.caller(state)
        val p = call.body(PrefsRequest.serializer())
        val user = state.tx {
            c.user.prefs = p.uiPrefs
            adminChanged("prefs", "updated", setOf(c.user.id), c) { put("id", c.user.id) }
            c.user.toUser()
        }
        call.reply(User.serializer(), user)
    }

    post("/me/password") {
        val c = call.caller(state)
        val body = call.jsonBody()
        state.tx {
            if (body["current_password"]?.str() != c.user.password) invalid("A senha atual não confere.")
            val next = body["new_password"]?.str().orEmpty()
            if (next.length < 8) invalid("A senha nova precisa de pelo menos 8 caracteres.")
            c.user.password = next
            // A troca desconecta os outros aparelhos e os agentes de IA do usuário; este aparelho continua.
            devices.values.filter { it.userId == c.user.id && it.active && it.id != c.deviceId }.forEach(::dropDevice)
            agents.values.removeIf { it.userId == c.user.id }
            adminChanged("devices", "deleted", setOf(c.user.id), c)
            adminChanged("agents", "deleted", setOf(c.user.id), c)
        }
        call.ok()
    }

    get("/devices") {
        val c = call.caller(state)
        val list = state.tx {
            devices.values.filter { it.userId == c.user.id && it.active }.map {
                ConnectedDevice(it.id, it.platform, it.name, it.createdAt, it.lastSeenAt, current = it.id == c.deviceId)
            }
        }
        call.reply(ListSerializer(ConnectedDevice.serializer()), list)
    }

    post("/devices/{id}/revoke") {
        val c = call.caller(state)
        val id = call.idParam()
        val body = call.jsonBody()
        state.tx {
            checkPassword(c, body)
            val d = devices[id]?.takeIf { it.userId == c.user.id && it.active } ?: notFound("Aparelho")
            dropDevice(d)
            adminChanged("devices", "deleted", setOf(c.user.id), c) { put("id", id) }
        }
        call.ok()
    }

    post("/devices/revoke-others") {
        val c = call.caller(state)
        val body = call.jsonBody()
        val n = state.tx {
            checkPassword(c, body)
            val others = devices.values.filter { it.userId == c.user.id && it.active && it.id != c.deviceId }
            others.forEach(::dropDevice)
            if (others.isNotEmpty()) adminChanged("devices", "deleted", setOf(c.user.id), c)
            others.size
        }
        call.reply(RevokedCount.serializer(), RevokedCount(n))
    }

    put("/devices/push-token") {
        val c = call.caller(state)
        val token = call.jsonBody()["token"]?.str() ?: invalid("Informe o token.")
        state.tx { devices[c.deviceId]?.pushToken = token }
        call.ok()
    }
}

private fun checkPassword(c: Caller, body: JsonObject) {
    if (body["password"]?.str() != c.user.password) invalid("Senha incorreta.")
}
