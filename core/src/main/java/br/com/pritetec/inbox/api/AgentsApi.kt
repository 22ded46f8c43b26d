/*
 * Extension functions on ApiClient that wrap the agent, outbox and agent UI command endpoints.
 * Most go through adminCall with a method, a path, an optional JSON body and a serializer for the
 * decoded reply. Deletes and the UI result post go through authed and check the status themselves,
 * turning any non-2xx reply into the exception from ErrorMessages.fromResponse.
 */
package br.com.pritetec.inbox.api

import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer

/**
 * These two statuses are the only ones that agentUiClaim turns into a null result.
 */
private const val CONFLICT = 409
private const val NOT_FOUND = 404

suspend fun ApiClient.agents(): List<AgentConnection> =
    adminCall(HttpMethod.Get, "/agents", null, ListSerializer(AgentConnection.serializer()))

suspend fun ApiClient.patchAgent(id: Long, patch: AgentPatch): AgentConnection =
    adminCall(HttpMethod.Patch, "/agents/$id", json(AgentPatch.serializer(), patch), AgentConnection.serializer())

suspend fun ApiClient.revokeAgent(id: Long) {
    deleteOrThrow("/agents/$id")
}

suspend fun ApiClient.agentActions(id: Long, before: Long? = null): AgentActionsPage {
    // The query is added only when a cursor is given: before = 42 and id 7 give
    // /agents/7/actions?before=42, while null gives the bare path.
    val q = if (before != null) "?before=$before" else ""
    return adminCall(HttpMethod.Get, "/agents/$id/actions$q", null, AgentActionsPage.serializer())
}

suspend fun ApiClient.pendingSends(): List<PendingSend> =
    adminCall(HttpMethod.Get, "/outbox?pending=1", null, ListSerializer(PendingSend.serializer()))

suspend fun ApiClient.cancelSend(clientUuid: String) {
    deleteOrThrow("/outbox/$clientUuid")
}

// DELETE autenticado; qualquer status fora de 2xx vira a exceção de ErrorMessages.
private suspend fun ApiClient.deleteOrThrow(path: String) {
    val resp = authed(HttpMethod.Delete, path)
    if (!resp.status.isSuccess()) throw ErrorMessages.fromResponse(resp)
}

suspend fun ApiClient.agentUiPending(): List<AgentUiCommand> =
    adminCall(HttpMethod.Get, "/agents/ui/pending", null, ListSerializer(AgentUiCommand.serializer()))

/** Claim do comando. `null` em 409 (conflito) ou 404 (não encontrado); outros erros propagam. */
suspend fun ApiClient.agentUiClaim(id: String): AgentUiCommand? = try {
    adminCall(HttpMethod.Post, "/agents/ui/$id/claim", null, AgentUiCommand.serializer())
} catch (e: ApiException) {
    // A 409 or 404 yields null; any other ApiException, such as a 500, is rethrown unchanged.
    if (e.status == CONFLICT || e.status == NOT_FOUND) null else throw e
}

suspend fun ApiClient.agentUiResult(id: String, result: AgentUiResult) {
    // The result is encoded up front and sent with an explicit JSON content type. The reply body
    // is never decoded; only its status is checked below.
    val body = apiJson.encodeToString(AgentUiResult.serializer(), result)
    val resp = authed(HttpMethod.Post, "/agents/ui/$id/result") {
        contentType(ContentType.Application.Json)
        setBody(body)
    }
    if (!resp.status.isSuccess()) throw ErrorMessages.fromResponse(resp)
}
