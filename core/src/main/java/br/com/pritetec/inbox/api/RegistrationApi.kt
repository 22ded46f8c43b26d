/*
 * Extension functions on ApiClient list, approve and reject registrations through adminCall,
 * passing the HTTP method, an admin path, an optional JSON body and the serializer that decodes
 * the reply.
 */
package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.builtins.ListSerializer

// ─── Aprovação de cadastros ─────────────────────────────────

suspend fun ApiClient.registrations(): List<Registration> =
    adminCall(HttpMethod.Get, "/admin/registrations", null, ListSerializer(Registration.serializer()))

/**
 * The id goes into the path unchanged, and the body is encoded with the RegistrationApproval
 * serializer before sending.
 */
suspend fun ApiClient.approveRegistration(id: Long, body: RegistrationApproval): RegistrationApproved =
    adminCall(HttpMethod.Post, "/admin/registrations/$id/approve", json(RegistrationApproval.serializer(), body),
        RegistrationApproved.serializer())

// Um motivo em branco é enviado como null; a resposta é descartada.
suspend fun ApiClient.rejectRegistration(id: Long, reason: String? = null) {
    adminCall(
        HttpMethod.Post, "/admin/registrations/$id/reject",
        json(RegistrationReject.serializer(), RegistrationReject(reason?.ifBlank { null })),
        RegistrationDecision.serializer()
    )
}
