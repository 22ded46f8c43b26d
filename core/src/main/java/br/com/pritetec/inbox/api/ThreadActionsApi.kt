@file:JvmName("ThreadActionsApiKt")

package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Thread ids sent per bulk request; larger selections are chunked. */
const val BULK_LIMIT = 500

/**
 * Apply one bulk action to several threads (POST /threads/bulk). [target] carries the
 * folder id for Move, the category id for Category and the label id for
 * LabelAdd/LabelRemove; other actions omit it. Returns the done/failed lists of every chunk
 * combined.
 */
suspend fun ApiClient.bulkThreads(
    ids: List<Long>,
    action: ThreadAction,
    target: Long? = null,
): BulkResult =
    ids.chunked(BULK_LIMIT).fold(BulkResult()) { acc, chunk ->
        val body = buildJsonObject {
            put("ids", JsonArray(chunk.map { JsonPrimitive(it) }))
            put("action", action.wire)
            when (action) {
                // Only Category passes the extra target == null argument. Move and the label
                // actions do not.
                ThreadAction.Category -> patchField("category_id", target, target == null)
                ThreadAction.Move -> patchField("folder_id", target)
                ThreadAction.LabelAdd, ThreadAction.LabelRemove -> patchField("label_id", target)
                else -> Unit
            }
        }
        val part = call(
            HttpMethod.Post,
            "/threads/bulk",
            BulkResult.serializer(),
            body.toString(),
        )
        // Chunks are sent one after another, and each chunk's lists are appended in order. For
        // example, 1200 ids make three requests of 500, 500 and 200. An empty list sends nothing
        // and returns BulkResult().
        BulkResult(acc.done + part.done, acc.failed + part.failed)
    }
