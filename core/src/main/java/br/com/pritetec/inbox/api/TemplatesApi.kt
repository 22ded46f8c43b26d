/*
 * Template create, update and delete calls on ApiClient; create and update send
 * TemplateInput.toJson through adminCall and decode a Template, while delete only checks the
 * response status and throws on failure.
 */
@file:JvmName("TemplateInputKt")

package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * Create (POST /templates) or update (PATCH /templates/{id}) a template.
 */
suspend fun ApiClient.createTemplate(projectId: Long?, input: TemplateInput): Template =
    adminCall(HttpMethod.Post, "/templates", input.toJson(projectId), Template.serializer())

/**
 * Passing null to toJson means a patch body never carries project_id, so an update cannot move a
 * template to another project.
 */
suspend fun ApiClient.patchTemplate(id: Long, input: TemplateInput): Template =
    adminCall(HttpMethod.Patch, "/templates/$id", input.toJson(null), Template.serializer())

/** Delete a template (DELETE /templates/{id}). */
suspend fun ApiClient.deleteTemplate(id: Long) {
    val resp = authed(HttpMethod.Delete, "/templates/$id")
    if (!resp.status.isSuccess()) throw ErrorMessages.fromResponse(resp)
}
