package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod

/** Page size for folder history. */
const val HISTORY_PAGE = 50

/** Load a page of a folder's older stored history. */
suspend fun ApiClient.loadOlder(folderId: Long, limit: Int = HISTORY_PAGE): OlderResult =
    call(HttpMethod.Post, "/folders/$folderId/older", OlderResult.serializer(), """{"limit":$limit}""")

/** Search older stored history server-side. */
suspend fun ApiClient.searchServer(input: ServerSearchInput): ServerSearchResult =
    adminCall(HttpMethod.Post, "/search/older", json(ServerSearchInput.serializer(), input), ServerSearchResult.serializer())

/** Load a thread's history from the server. */
suspend fun ApiClient.loadThreadHistory(threadId: Long): ThreadHistoryResult =
    call(HttpMethod.Post, "/threads/$threadId/older", ThreadHistoryResult.serializer(), "{}")
