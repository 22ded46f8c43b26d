/*
 * Wraps the server's AI endpoints as suspend extensions on ApiClient. Each one builds a path and,
 * when needed, a JSON body, then decodes the reply with a kotlinx serializer. Reads, credential
 * tests and knowledge refreshes go through call. Drafting, category, adjust, credential saves,
 * defaults and project saves go through adminCall. Deletion uses authed directly and turns a
 * non-success status into an exception from ErrorMessages. Optional instructions are trimmed and
 * left out when blank.
 */
package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Client HTTP do bundle de IA no app.
 * Chamadas de escrita (draft/category/adjust/credenciais/defaults/projeto) passam por adminCall.
 */

const val WES_IA = "wesia"

/** Status de IA do contexto (thread, conta ou geral). */
suspend fun ApiClient.aiStatus(threadId: Long?, accountId: Long?): AiStatus {
    // Thread id wins over account id, so threadId=5 and accountId=9 give "/ai/status?thread_id=5";
    // with both null the query is empty and the path ends in a bare "?".
    val query = threadId?.let { "thread_id=$it" }
        ?: accountId?.let { "account_id=$it" }
        ?: ""
    return call(HttpMethod.Get, "/ai/status?$query", AiStatus.serializer())
}

suspend fun ApiClient.aiDraft(
    threadId: Long, plus: Boolean, instruction: String,
    target: AiDraftTarget = AiDraftTarget(),
): AiText = adminCall(
    HttpMethod.Post,
    "/threads/$threadId/ai/draft",
    buildJsonObject {
        put("plus", plus)
        target.messageId?.let { put("message_id", it) }
        // With withHistory the whole thread is the context ("thread"), otherwise only the one
        // message ("message"); message_id goes in only when the target names one.
        put("scope", if (target.withHistory) "thread" else "message")
        if (instruction.isNotBlank()) put("instruction", instruction.trim())
    },
    AiText.serializer(),
)

suspend fun ApiClient.aiCategory(threadId: Long, instruction: String): AiCategory =
    adminCall(
        HttpMethod.Post,
        "/threads/$threadId/ai/category",
        buildJsonObject {
            if (instruction.isNotBlank()) put("instruction", instruction.trim())
        },
        AiCategory.serializer(),
    )

suspend fun ApiClient.aiAdjust(threadId: Long?, accountId: Long?, html: String, instruction: String = ""): AiText =
    adminCall(
        HttpMethod.Post,
        "/ai/adjust",
        buildJsonObject {
            // Same precedence as aiStatus: thread_id is sent when present, account_id only when
            // the thread is null, and neither when both are null.
            if (threadId != null) put("thread_id", threadId)
            else if (accountId != null) put("account_id", accountId)
            put("html", html)
            if (instruction.isNotBlank()) put("instruction", instruction.trim())
        },
        AiText.serializer(),
    )

/* Credenciais */

suspend fun ApiClient.aiCredentials(): List<AiCredential> =
    call(HttpMethod.Get, "/ai/credentials", ListSerializer(AiCredential.serializer()))

suspend fun ApiClient.saveAiCredential(id: Long?, input: AiCredentialInput): AiCredential {
    val body = json(AiCredentialInput.serializer(), input)
    // A null id creates the credential with POST, while a given id updates that credential with
    // PATCH; both send the same serialized input.
    return if (id == null) adminCall(HttpMethod.Post, "/ai/credentials", body, AiCredential.serializer())
    else adminCall(HttpMethod.Patch, "/ai/credentials/$id", body, AiCredential.serializer())
}

suspend fun ApiClient.deleteAiCredential(id: Long) {
    // Uses authed instead of call because the reply has no body to decode, so the status check is
    // done here.
    val resp = authed(HttpMethod.Delete, "/ai/credentials/$id")
    if (!resp.status.isSuccess()) throw ErrorMessages.fromResponse(resp)
}

suspend fun ApiClient.testAiCredential(id: Long): AiTestResult =
    call(HttpMethod.Post, "/ai/credentials/$id/test", AiTestResult.serializer())

suspend fun ApiClient.aiCredentialModels(id: Long): AiKeyModels =
    call(HttpMethod.Get, "/ai/credentials/$id/models", AiKeyModels.serializer())

/* Catálogo + defaults */

suspend fun ApiClient.aiCatalog(): AiCatalog =
    call(HttpMethod.Get, "/ai/catalog", AiCatalog.serializer())

suspend fun ApiClient.aiDefaults(): AiDefaults =
    call(HttpMethod.Get, "/ai/defaults", AiDefaults.serializer())

suspend fun ApiClient.saveAiDefaults(defaults: AiDefaults): AiDefaults =
    adminCall(
        HttpMethod.Put,
        "/ai/defaults",
        json(AiDefaults.serializer(), defaults),
        AiDefaults.serializer(),
    )

/* Projeto: IA + conhecimento + uso */

suspend fun ApiClient.projectAi(projectId: Long): ProjectAi =
    call(HttpMethod.Get, "/projects/$projectId/ai", ProjectAi.serializer())

suspend fun ApiClient.saveProjectAi(projectId: Long, input: ProjectAiInput): ProjectAi =
    adminCall(
        HttpMethod.Patch,
        "/projects/$projectId/ai",
        json(ProjectAiInput.serializer(), input),
        ProjectAi.serializer(),
    )

suspend fun ApiClient.saveProjectModels(projectId: Long, models: Map<String, AiChoice>): ProjectAi =
    adminCall(
        HttpMethod.Patch,
        "/projects/$projectId/ai",
        buildJsonObject {
            // Shares the PATCH path with saveProjectAi but sends only a "models" object, with each
            // key mapped to its serialized AiChoice.
            put("models", json(MapSerializer(String.serializer(), AiChoice.serializer()), models))
        },
        ProjectAi.serializer(),
    )

suspend fun ApiClient.refreshKnowledge(projectId: Long): KnowledgeRefresh =
    call(HttpMethod.Post, "/projects/$projectId/knowledge/refresh", KnowledgeRefresh.serializer())

suspend fun ApiClient.aiUsage(days: Int): AiUsageReport {
    // For example, days=7 gives the instant 168 hours before now, which goes into the query as the
    // Instant's ISO-8601 text.
    val from = Clock.System.now().minus(days.toDuration(DurationUnit.DAYS))
    return call(HttpMethod.Get, "/ai/usage?from=$from", AiUsageReport.serializer())
}
