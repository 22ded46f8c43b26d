package br.com.pritetec.inbox.api

import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer

// ── Organize — pastas/etiquetas/regras/categorias ──

/** Converte a regra em [RuleInput] (sem o id). */
fun MailRule.toInput() = RuleInput(
    scope, accountId, projectId, name, enabled, match, conditions, exceptions, actions, stop,
)

// Pastas

/** Cria uma pasta na conta. */
suspend fun ApiClient.createFolder(accountId: Long, input: FolderInput): Folder =
    adminCall(HttpMethod.Post, "/accounts/$accountId/folders", json(FolderInput.serializer(), input), Folder.serializer())

/** Atualiza a pasta. */
suspend fun ApiClient.updateFolder(id: Long, input: FolderInput): Folder =
    adminCall(HttpMethod.Patch, "/folders/$id", json(FolderInput.serializer(), input), Folder.serializer())

/** Exclui a pasta. */
suspend fun ApiClient.deleteFolder(id: Long) {
    // Deletion returns nothing, so callers must refresh their own lists.
    return deleteAt("/folders/$id")
}

/** Esvazia a pasta. */
suspend fun ApiClient.emptyFolder(id: Long): EmptyFolderResult =
    adminCall(HttpMethod.Post, "/folders/$id/empty", null, EmptyFolderResult.serializer())

// Etiquetas

/** Lista as etiquetas. */
suspend fun ApiClient.labels(): List<MailLabel> =
    adminCall(HttpMethod.Get, "/labels", null, ListSerializer(MailLabel.serializer()))

/** Cria uma etiqueta. */
suspend fun ApiClient.createLabel(input: LabelInput): MailLabel =
    adminCall(HttpMethod.Post, "/labels", json(LabelInput.serializer(), input), MailLabel.serializer())

/** Atualiza parcialmente a etiqueta (PATCH). */
suspend fun ApiClient.updateLabel(id: Long, patch: LabelPatch): MailLabel =
    adminCall(HttpMethod.Patch, "/labels/$id", json(LabelPatch.serializer(), patch), MailLabel.serializer())

/** Exclui a etiqueta. */
suspend fun ApiClient.deleteLabel(id: Long) {
    return deleteAt("/labels/$id")
}

/** Adiciona/remove etiquetas da mensagem. */
suspend fun ApiClient.changeMessageLabels(messageId: Long, change: LabelChange): MessageLabels =
    adminCall(HttpMethod.Patch, "/messages/$messageId/labels", json(LabelChange.serializer(), change), MessageLabels.serializer())

// Regras

/** Lista as regras. */
suspend fun ApiClient.rules(): List<MailRule> =
    adminCall(HttpMethod.Get, "/rules", null, ListSerializer(MailRule.serializer()))

/** Cria uma regra. */
suspend fun ApiClient.createRule(input: RuleInput): MailRule =
    adminCall(HttpMethod.Post, "/rules", json(RuleInput.serializer(), input), MailRule.serializer())

/** Atualiza a regra (PATCH). */
suspend fun ApiClient.updateRule(id: Long, input: RuleInput): MailRule =
    adminCall(HttpMethod.Patch, "/rules/$id", json(RuleInput.serializer(), input), MailRule.serializer())

/** Exclui a regra. */
suspend fun ApiClient.deleteRule(id: Long) {
    return deleteAt("/rules/$id")
}

/** Reordena as regras pela lista de ids. */
suspend fun ApiClient.reorderRules(ids: List<Long>) {
    // The ids are sent in list order, so the order of the list is the order submitted for the
    // rules.
    val body = apiJson.encodeToString(IdList.serializer(), IdList(ids))
    // This call goes through authed directly rather than adminCall because nothing in the response
    // is decoded.
    val resp = authed(HttpMethod.Post, "/rules/reorder") {
        // The body is already a JSON string, so the content type has to be set here to mark it as
        // JSON.
        setBody(TextContent(body, ContentType.Application.Json))
    }
    // Any non-2xx status throws the error built from the response. On success the response body is
    // ignored.
    if (!resp.status.isSuccess()) throw ErrorMessages.fromResponse(resp)
}

/** Pré-visualiza o resultado da regra. */
suspend fun ApiClient.previewRule(request: RulePreviewRequest): RulePreview =
    adminCall(HttpMethod.Post, "/rules/preview", json(RulePreviewRequest.serializer(), request), RulePreview.serializer())

/** Executa a regra. */
suspend fun ApiClient.runRule(id: Long, request: RuleRunRequest): RuleRunResult =
    adminCall(HttpMethod.Post, "/rules/$id/run", json(RuleRunRequest.serializer(), request), RuleRunResult.serializer())

/** Exclui a categoria. */
suspend fun ApiClient.deleteCategory(id: Long) {
    return deleteAt("/categories/$id")
}

/** DELETE autenticado; lança o erro do servidor se a resposta não for sucesso. */
private suspend fun ApiClient.deleteAt(path: String) {
    // No request body is sent, and on success the response content is never read.
    val resp = authed(HttpMethod.Delete, path)
    // Only the status decides the outcome. A non-2xx status throws, and otherwise the caller gets
    // Unit.
    if (!resp.status.isSuccess()) throw ErrorMessages.fromResponse(resp)
}
