package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AgentConnection
import br.com.pritetec.inbox.api.AgentPatch
import br.com.pritetec.inbox.api.AgentUiResult
import br.com.pritetec.inbox.api.AgentUiCommand
import br.com.pritetec.inbox.agentui.AgentUiHandler
import br.com.pritetec.inbox.api.OutboxStatus
import br.com.pritetec.inbox.api.agentActions
import br.com.pritetec.inbox.api.agentUiClaim
import br.com.pritetec.inbox.api.agentUiPending
import br.com.pritetec.inbox.api.agents
import br.com.pritetec.inbox.api.apiJson
import br.com.pritetec.inbox.api.cancelSend
import br.com.pritetec.inbox.api.patchAgent
import br.com.pritetec.inbox.api.pendingSends
import br.com.pritetec.inbox.api.revokeAgent
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class AgentTest {
    /** O que um agente conectado faria: chama as rotas do stub no lugar do conector MCP. */
    private suspend fun agentCall(app: br.com.pritetec.inbox.app.AppController, path: String, body: String): String =
        app.api.authed(HttpMethod.Post, path) { contentType(ContentType.Application.Json); setBody(body) }.bodyAsText()

    @Test
    fun agentsListPatchActionsAndRevoke() = withApp { rig, app ->
        val a = apiJson.decodeFromString(AgentConnection.serializer(), agentCall(app, "/agents", """{"name":"Assistente","client_name":"Claude"}"""))
        assertEquals(listOf("Assistente"), app.api.agents().map { it.name })
        val account = app.api.accounts().first().id
        val patched = app.api.patchAgent(a.id, AgentPatch(sendDelayMin = 10))
        assertEquals(10, patched.sendDelayMin)
        val sent = apiJson.decodeFromString(OutboxStatus.serializer(),
            agentCall(app, "/agents/${a.id}/send", """{"account_id":$account,"to":["${rig.settings.email}"],"subject":"Do agente","text":"Oi"}"""))
        assertEquals("waiting", sent.status)
        assertEquals(listOf("Do agente"), app.api.pendingSends().map { it.subject })
        app.api.cancelSend(sent.clientUuid)
        assertEquals(emptyList(), app.api.pendingSends())
        assertEquals("send_email", app.api.agentActions(a.id).items.single().tool)
        assertTrue(app.api.patchAgent(a.id, AgentPatch(paused = true)).paused)
        app.api.revokeAgent(a.id)
        assertEquals(emptyList(), app.api.agents())
    }

    @Test
    fun screenCommandReachesTheAppLiveAndItsAnswerIsKept() = withApp { _, app ->
        val a = apiJson.decodeFromString(AgentConnection.serializer(), agentCall(app, "/agents", """{"name":"Assistente"}"""))
        // A janela do app atende o comando que chega pelo agent.ui (claim, execução, result).
        app.agentUi.attach(object : AgentUiHandler {
            override suspend fun handle(cmd: AgentUiCommand) = buildJsonObject { put("tela", cmd.cmd) }
        })
        val cmd = apiJson.decodeFromString(AgentUiCommand.serializer(), agentCall(app, "/agents/${a.id}/ui", """{"cmd":"read_screen"}"""))
        val answer = withTimeout(5_000) {
            var r: HttpResponse
            while (true) {
                r = app.api.authed(HttpMethod.Get, "/agents/ui/${cmd.commandId}/result")
                if (r.status.value == 200) break
                delay(50)
            }
            apiJson.decodeFromString(AgentUiResult.serializer(), r.bodyAsText())
        }
        assertEquals("read_screen", answer.data!!["tela"]!!.jsonPrimitive.content)
        assertEquals(emptyList(), app.api.agentUiPending())
        assertNull(app.api.agentUiClaim(cmd.commandId))
        assertEquals("app_read_screen", app.api.agentActions(a.id).items.single().tool)
    }
}
