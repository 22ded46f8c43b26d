// Stand-in for the backend server: the realtime WebSocket (/v1/ws) and the event catch-up (/v1/events).
package br.com.pritetec.inbox.stubs

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private const val EVENTS_PAGE = 200

fun Route.realtimeRoutes(state: StubState) {
    webSocket("/ws") {
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        val t = state.tx { tokenOf(token) }
        if (t == null) {
            close(CloseReason(4401, "token expirado"))
            return@webSocket
        }
        val peer = WsPeer(t.userId, t.deviceId)
        state.tx { peers += peer }
        // O token vence durante a conexão: fecha com 4401 para o cliente renovar e reconectar.
        val expiry = launch {
            delay((t.expiresAt - System.currentTimeMillis()).coerceAtLeast(0))
            peer.out.trySend(StubState.CLOSE_EXPIRED)
        }
        val writer = launch {
            for (text in peer.out) {
                if (text == StubState.CLOSE_EXPIRED) {
                    close(CloseReason(4401, "token expirado"))
                    break
                }
                send(Frame.Text(text))
            }
        }
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val msg = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                when (msg["type"]?.str()) {
                    "ping" -> peer.out.trySend("""{"type":"pong"}""")
                    "typing" -> state.tx {
                        val tid = msg["thread_id"]?.jsonPrimitive?.longOrNull ?: return@tx
                        val thread = threads[tid] ?: return@tx
                        val u = users.getValue(peer.userId)
                        if (accounts[thread.accountId]?.let { canSeeAccount(u, it) } != true) return@tx
                        val text = buildJsonObject {
                            put("type", "typing"); put("thread_id", tid)
                            putJsonObject("user") { put("id", u.id); put("name", u.name) }
                        }.toString()
                        val audience = audienceOfThread(thread) - u.id
                        peers.filter { it.userId in audience }.forEach { it.out.trySend(text) }
                    }
                }
            }
        } finally {
            expiry.cancel()
            writer.cancel()
            state.tx { peers -= peer }
        }
    }

    get("/events") {
        val c = call.caller(state)
        val after = call.request.queryParameters["after"]?.toLongOrNull() ?: 0
        val body = state.tx {
            val last = events.lastOrNull()?.id ?: 0
            // Uma marca além do último evento é de outra vida do servidor: o cliente recomeça do zero.
            if (after > last) return@tx buildJsonObject { put("reset", true); put("last_id", last); put("more", false); put("events", JsonArray(emptyList())) }
            val mine = events.filter { it.id > after && c.user.id in it.audience }
            val page = mine.take(EVENTS_PAGE)
            buildJsonObject {
                put("reset", false)
                put("last_id", if (mine.size > EVENTS_PAGE) page.last().id else last)
                put("more", mine.size > EVENTS_PAGE)
                put("events", JsonArray(page.map { it.body }))
            }
        }
        call.respondJsonText(body.toString())
    }
}
