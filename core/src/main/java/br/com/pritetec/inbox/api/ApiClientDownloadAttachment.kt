/*
 * Handles one attachment download response: a 401 only sets the shared flag so the caller can
 * renew and retry, other failures throw, and a success streams the body through copyChunks.
 */
package br.com.pritetec.inbox.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import kotlin.jvm.internal.Ref

internal suspend fun ApiClient.downloadAttachmentResponse(
    resp: HttpResponse,
    unauthorized: Ref.BooleanRef,
    onStart: suspend (Boolean) -> Unit,
    onChunk: suspend (ByteArray) -> Unit,
) {
    // Returning before onStart keeps a rejected attempt from touching the partial file.
    if (resp.status == HttpStatusCode.Unauthorized) { unauthorized.element = true; return }
    if (!resp.status.isSuccess()) throw ErrorMessages.fromResponse(resp)
    // 206 means resumed at the requested offset; any other 2xx, not only 200, counts as starting
    // over from byte zero.
    val isPartial = resp.status == HttpStatusCode.PartialContent
    onStart(isPartial)
    val channel: ByteReadChannel = resp.bodyAsChannel()
    copyChunks(channel, onChunk)
}
