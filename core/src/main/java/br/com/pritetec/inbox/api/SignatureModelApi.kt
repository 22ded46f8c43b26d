/*
 * Exposes the signature-model REST endpoints as ApiClient extensions. List, create and patch go
 * through adminCall with serializers for the request body and the response. Delete uses authed and
 * checks the status itself.
 */
package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer

// ─── /signature-models ───────────────────────────────────────────────────────
suspend fun ApiClient.signatureModels(): List<SignatureModel> =
    adminCall(HttpMethod.Get, "/signature-models", null, ListSerializer(SignatureModel.serializer()))

suspend fun ApiClient.createSignatureModel(input: SignatureModelInput): SignatureModel =
    adminCall(HttpMethod.Post, "/signature-models", json(SignatureModelInput.serializer(), input), SignatureModel.serializer())

suspend fun ApiClient.patchSignatureModel(id: Long, input: SignatureModelInput): SignatureModel =
    adminCall(HttpMethod.Patch, "/signature-models/$id", json(SignatureModelInput.serializer(), input), SignatureModel.serializer())

suspend fun ApiClient.deleteSignatureModel(id: Long) {
    val resp = authed(HttpMethod.Delete, "/signature-models/$id")
    // Delete yields no model to decode, so only the status is checked, and any non-success status
    // is thrown as the error built from the response.
    if (!resp.status.isSuccess()) throw ErrorMessages.fromResponse(resp)
}
