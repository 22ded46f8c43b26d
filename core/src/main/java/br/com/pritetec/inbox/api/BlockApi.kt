/*
 * Maps blocklist and spam operations onto HTTP endpoints as ApiClient extensions. Most calls pass
 * adminCall a method, a path, an optional JSON body and a serializer for the reply. deleteBlock
 * decodes no reply, so it calls authed and checks only the status.
 */
package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer

// --- blocklist ---------------------------------------------------------

suspend fun ApiClient.blocks(): List<BlockRule> = adminCall(HttpMethod.Get, "/blocks", null, ListSerializer(BlockRule.serializer()))

/**
 * Sends the same BlockInput as createBlock to the preview path, returning a BlockPreview instead
 * of a new rule.
 */
suspend fun ApiClient.previewBlock(input: BlockInput): BlockPreview =
    adminCall(HttpMethod.Post, "/blocks/preview", json(BlockInput.serializer(), input), BlockPreview.serializer())

suspend fun ApiClient.createBlock(input: BlockInput): BlockRule =
    adminCall(HttpMethod.Post, "/blocks", json(BlockInput.serializer(), input), BlockRule.serializer())

suspend fun ApiClient.deleteBlock(id: Long) {
    val r = authed(HttpMethod.Delete, "/blocks/$id")
    // Any non-success status becomes an exception built from the response, and success returns
    // Unit without decoding a body.
    if (!r.status.isSuccess()) throw ErrorMessages.fromResponse(r)
}

// --- spam --------------------------------------------------------------

suspend fun ApiClient.reportSpam(threadId: Long): SpamReportResult =
    adminCall(HttpMethod.Post, "/threads/$threadId/report-spam", null, SpamReportResult.serializer())

suspend fun ApiClient.spamReports(): List<SpamReport> =
    adminCall(HttpMethod.Get, "/spam-reports", null, ListSerializer(SpamReport.serializer()))

suspend fun ApiClient.spamSettings(): SpamSettings =
    adminCall(HttpMethod.Get, "/spam-settings", null, SpamSettings.serializer())

/**
 * Takes a SpamSettingsSave but returns the full SpamSettings decoded from the reply.
 */
suspend fun ApiClient.saveSpamSettings(s: SpamSettingsSave): SpamSettings =
    adminCall(HttpMethod.Put, "/spam-settings", json(SpamSettingsSave.serializer(), s), SpamSettings.serializer())

suspend fun ApiClient.spamhausCount(): SpamhausCount =
    adminCall(HttpMethod.Get, "/spam-settings/spamhaus", null, SpamhausCount.serializer())
