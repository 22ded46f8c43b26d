/*
 * Extension functions on ApiClient wrap the contacts endpoints. Listing, suggestion, create and
 * update go through adminCall with a path, an optional JSON body and a serializer that decodes the
 * reply. Delete and mark-used call authed directly, check the status themselves and throw what
 * ErrorMessages.fromResponse builds on failure.
 */
package br.com.pritetec.inbox.api

import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer

// --- Contacts / agenda API ---
//
// `GET /contacts` (full list, optional `q` filter), `GET /contacts/suggest`
// (autocomplete), `POST /contacts`, `PATCH /contacts/:id`, `DELETE /contacts/:id`,
// `POST /contacts/used` (`{ "emails": [...] }`). Errors come from [ErrorMessages].

suspend fun ApiClient.contacts(q: String = ""): List<AgendaContact> {
    // A blank or whitespace-only query adds no q parameter, so the full list comes back; otherwise
    // the text is URL-encoded and appended after the fixed limit of 500.
    val filter = if (q.isNotBlank()) "&q=" + q.encodeURLParameter() else ""
    return adminCall(
        HttpMethod.Get,
        "/contacts?limit=500$filter",
        null,
        ListSerializer(AgendaContact.serializer()),
    )
}

suspend fun ApiClient.suggestContacts(q: String, accountId: Long?): List<ContactSuggestion> {
    // A null account omits account_id, so suggestions are not narrowed to one account.
    val accountFilter = if (accountId != null) "&account_id=$accountId" else ""
    return adminCall(
        HttpMethod.Get,
        "/contacts/suggest?limit=8&q=${q.encodeURLParameter()}$accountFilter",
        null,
        ListSerializer(ContactSuggestion.serializer()),
    )
}

suspend fun ApiClient.createContact(input: ContactInput): AgendaContact =
    adminCall(HttpMethod.Post, "/contacts", json(ContactInput.serializer(), input), AgendaContact.serializer())

suspend fun ApiClient.updateContact(id: Long, patch: ContactPatch): AgendaContact =
    adminCall(HttpMethod.Patch, "/contacts/$id", json(ContactPatch.serializer(), patch), AgendaContact.serializer())

suspend fun ApiClient.deleteContact(id: Long) {
    // Nothing is decoded here; success is judged by the status alone.
    val response = authed(HttpMethod.Delete, "/contacts/$id")
    if (!response.status.isSuccess()) throw ErrorMessages.fromResponse(response)
}

/** Reports the given addresses as used; sends at most 50 of them. */
suspend fun ApiClient.markContactsUsed(emails: List<String>) {
    // An empty list returns without sending a request.
    if (emails.isEmpty()) return
    // Only the first 50 addresses are sent; with 70, the last 20 are never reported.
    val body = apiJson.encodeToString(UsedEmails.serializer(), UsedEmails(emails.take(50)))
    val response = authed(HttpMethod.Post, "/contacts/used") {
        setBody(TextContent(body, ContentType.Application.Json))
    }
    if (!response.status.isSuccess()) throw ErrorMessages.fromResponse(response)
}
