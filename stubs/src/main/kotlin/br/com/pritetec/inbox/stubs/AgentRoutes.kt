// Stand-in for the backend server: connected agents (MCP clients) and their screen commands. The MCP
// connector itself is not served; its place is taken by three plain routes an agent (or a test) calls with
// the user's token: connect (POST /agents), send an e-mail (POST /agents/{id}/send) and ask the app's
// screen for something (POST /agents/{id}/ui).
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.AgentAction
import br.com.pritetec.inbox.api.AgentActionsPage
import br.com.pritetec.inbox.api.AgentConnection
import br.com.pritetec.inbox.api.AgentPatch
import br.com.pritetec.inbox.api.AgentUiCommand
import br.com.pritetec.inbox.api.AgentUiResult
import br.com.pritetec.inbox.api.AgentVia
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.OutboxStatus
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class AgentRec(var a: AgentConnection, val userId: Long) {
    val actions = mutableListOf<AgentAction>()
}

class UiRec(val cmd: AgentUiCommand, val userId: Long, val expiresAt: Long) {
    var claimedBy: Long? = null
    var result: AgentUiResult? = null
}

private const val ACTIONS_PAGE = 30
private const val UI_TTL_MS = 2 * 60 * 1000L
// As permissões com os nomes do catálogo do app (AgentScopes).
private val SCOPES = listOf("inbox.read", "inbox.codes", "inbox.organize", "inbox.trash", "inbox.rules", "inbox.draft", "inbox.send", "inbox.screen")

private fun StubState.agentOf(c: Caller, id: Long): AgentRec = agents[id]?.takeIf { it.userId == c.user.id } ?: notFound("Agente")

/** Registra o que o agente fez e avisa o dono. */
private fun StubState.act(r: AgentRec, tool: String, summary: String, threads: List<Long> = emptyList(), error: String? = null) {
    r.actions += AgentAction(newId(), tool, summary, threads, if (error == null) "ok" else "error", error, isoOf(now()))
    r.a = r.a.copy(lastUsedAt = isoOf(now()))
    emit("agent.action", setOf(r.userId)) { put("connection_id", r.a.id); put("summary", summary) }
}

private fun StubState.usable(r: AgentRec, scope: String) {
    if (r.a.paused) fail(HttpStatusCode.Locked, "O agente está pausado.")
    if (scope !in r.a.scopes) forbidden()
}

fun Route.agentRoutes(state: StubState) {
    get("/agents") {
        val c = call.caller(state)
        call.reply(ListSerializer(AgentConnection.serializer()), state.tx { agents.values.filter { it.userId == c.user.id }.map { it.a } })
    }

    // Conexão de um agente (o que o fluxo do conector MCP faria).
    post("/agents") {
        val c = call.caller(state)
        val b = call.jsonBody()
        // Here the connection is made in this one call from the request body alone, and when the
        // body sends no scopes it gets every scope in SCOPES.
        val r = state.tx {
            val scopes = b["scopes"]?.jsonArray?.mapNotNull { it.str() } ?: SCOPES
            scopes.forEach { if (it !in SCOPES) invalid("Escopo desconhecido: $it") }
            val a = AgentConnection(newId(), b["name"]?.str()?.trim()?.ifBlank { null } ?: invalid("Informe o nome."),
                b["client_name"]?.str(), b["redirect_host"]?.str(), scopes, createdAt = isoOf(now()))
            agents[a.id] = AgentRec(a, c.user.id)
            adminChanged("agents", "created", setOf(c.user.id), c) { put("id", a.id) }
            a
        }
        call.reply(AgentConnection.serializer(), r)
    }

    patch("/agents/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val p = call.body(AgentPatch.serializer())
        val r = state.tx {
            val r = agentOf(c, id)
            p.scopes?.forEach { if (it !in SCOPES) invalid("Escopo desconhecido: $it") }
            p.sendMode?.let { if (it != "delayed" && it != "direct" && it != "draft") invalid("Modo de envio desconhecido: $it") }
            r.a = r.a.copy(name = p.name?.trim() ?: r.a.name, paused = p.paused ?: r.a.paused, scopes = p.scopes ?: r.a.scopes,
                sendMode = p.sendMode ?: r.a.sendMode, sendDelayMin = p.sendDelayMin?.coerceIn(0, 1440) ?: r.a.sendDelayMin)
            adminChanged("agents", "updated", setOf(c.user.id), c) { put("id", id) }
            r.a
        }
        call.reply(AgentConnection.serializer(), r)
    }

    delete("/agents/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            agentOf(c, id)
            agents.remove(id)
            // Envios ainda na espera deste agente não saem mais.
            outbox.values.filter { it.agentId == id && it.status.status == "waiting" }.forEach {
                it.status = it.status.copy(status = "failed", error = "Agente desconectado.", deliveryStatus = "canceled"); outboxUpdated(it)
            }
            adminChanged("agents", "deleted", setOf(c.user.id), c) { put("id", id) }
        }
        call.ok()
    }

    get("/agents/{id}/actions") {
        val c = call.caller(state)
        val id = call.idParam()
        val before = call.request.queryParameters["before"]?.toLongOrNull()
        val page = state.tx {
            val all = agentOf(c, id).actions.filter { before == null || it.id < before }.sortedByDescending { it.id }
            val items = all.take(ACTIONS_PAGE)
            AgentActionsPage(items, if (all.size > ACTIONS_PAGE) items.last().id else null)
        }
        call.reply(AgentActionsPage.serializer(), page)
    }

    // O agente manda um e-mail: conforme o modo, sai já, espera alguns minutos (cancelável) ou vira rascunho.
    post("/agents/{id}/send") {
        val c = call.caller(state)
        val id = call.idParam()
        val b = call.jsonBody()
        val r = state.tx {
            val r = agentOf(c, id)
            usable(r, "inbox.send")
            val accountId = b["account_id"]?.jsonPrimitive?.longOrNull ?: invalid("Informe a conta.")
            account(c, accountId)
            val to = b["to"]?.jsonArray?.mapNotNull { it.str() }?.map { Address(null, it) }.orEmpty()
            if (to.isEmpty()) invalid("Informe ao menos um destinatário.")
            val req = OutboxRequest(UUID.randomUUID().toString(), accountId, b["reply_to_message_id"]?.jsonPrimitive?.longOrNull, to,
                subject = b["subject"]?.str().orEmpty(), text = b["text"]?.str().orEmpty(), html = b["html"]?.str().orEmpty())
            val o = OutboxRec(c.user.id, req, OutboxStatus(req.clientUuid, "waiting"), now(), agentId = id)
            outbox[req.clientUuid] = o
            if (r.a.sendMode == "direct" || r.a.sendDelayMin == 0) o.status = sendMail(c.user, req)
            else o.sendAfter = now() + r.a.sendDelayMin * 60_000L
            outboxUpdated(o)
            act(r, "send_email", "Enviou \"${req.subject}\" para ${to.joinToString { it.address }}", listOfNotNull(o.status.threadId))
            o.status
        }
        call.reply(OutboxStatus.serializer(), r)
    }

    // O agente pede algo à tela do app: o comando espera o app pegar (claim) e responder (result).
    post("/agents/{id}/ui") {
        val c = call.caller(state)
        val id = call.idParam()
        val b = call.jsonBody()
        val cmd = state.tx {
            val r = agentOf(c, id)
            usable(r, "inbox.screen")
            val expires = now() + UI_TTL_MS
            val cmd = AgentUiCommand(UUID.randomUUID().toString(), b["cmd"]?.str() ?: invalid("Informe o comando."),
                b["args"]?.jsonObject ?: JsonObject(emptyMap()), AgentVia(r.a.id, r.a.name), isoOf(expires))
            uiCommands[cmd.commandId] = UiRec(cmd, c.user.id, expires)
            emit("agent.ui", setOf(c.user.id)) {
                put("command_id", cmd.commandId); put("cmd", cmd.cmd); put("expires_at", cmd.expiresAt)
                putJsonObject("agent") { put("name", r.a.name) }
            }
            act(r, "app_${cmd.cmd}", "Pediu à tela: ${cmd.cmd}")
            cmd
        }
        call.reply(AgentUiCommand.serializer(), cmd)
    }

    // A resposta que o app deu a um comando (o que o agente leria).
    get("/agents/ui/{cid}/result") {
        val c = call.caller(state)
        val cid = call.parameters["cid"]!!
        val r = state.tx { uiCommands[cid]?.takeIf { it.userId == c.user.id }?.result } ?: notFound("Resultado")
        call.reply(AgentUiResult.serializer(), r)
    }

    get("/agents/ui/pending") {
        val c = call.caller(state)
        val list = state.tx {
            uiCommands.values.filter { it.userId == c.user.id && it.claimedBy == null && it.expiresAt > now() }.map { it.cmd }
        }
        call.reply(ListSerializer(AgentUiCommand.serializer()), list)
    }

    post("/agents/ui/{cid}/claim") {
        val c = call.caller(state)
        val cid = call.parameters["cid"]!!
        val cmd = state.tx {
            val u = uiCommands[cid]?.takeIf { it.userId == c.user.id && it.expiresAt > now() } ?: notFound("Comando")
            if (u.claimedBy != null) fail(HttpStatusCode.Conflict, "Outro aparelho já pegou este comando.")
            u.claimedBy = c.deviceId
            u.cmd
        }
        call.reply(AgentUiCommand.serializer(), cmd)
    }

    post("/agents/ui/{cid}/result") {
        val c = call.caller(state)
        val cid = call.parameters["cid"]!!
        val result = call.body(AgentUiResult.serializer())
        state.tx {
            val u = uiCommands[cid]?.takeIf { it.userId == c.user.id } ?: notFound("Comando")
            if (u.claimedBy != c.deviceId) fail(HttpStatusCode.Conflict, "Este aparelho não pegou o comando.")
            u.result = result
        }
        call.ok()
    }
}

