package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod

/** Admin: pre-read a project user for linking preview. */
suspend fun ApiClient.previewProjectUser(
    threadId: Long,
    userId: String,
): ProjectUserProfile =
    adminCall(
        HttpMethod.Post,
        "/threads/$threadId/user-preview",
        json(UserPreviewRequest.serializer(), UserPreviewRequest(userId)),
        UserPreview.serializer(),
    ).user

/** Admin: search project users to attach to a thread. */
suspend fun ApiClient.searchProjectUsers(
    threadId: Long,
    query: String,
): List<UserCandidate> =
    adminCall(
        HttpMethod.Post,
        "/threads/$threadId/user-search",
        json(UserSearchRequest.serializer(), UserSearchRequest(query)),
        UserSearchResult.serializer(),
    ).items

/** Admin: attach or detach a project user. */
suspend fun ApiClient.linkProjectUser(
    threadId: Long,
    userId: String?,
): ContactDetails =
    adminCall(
        HttpMethod.Put,
        "/threads/$threadId/user-link",
        json(UserLinkRequest.serializer(), UserLinkRequest(userId)),
        ContactDetails.serializer(),
    )

/** Admin: promote an inbox contact into a new project contact. */
suspend fun ApiClient.createProjectContact(threadId: Long): ContactDetails =
    adminCall(HttpMethod.Post, "/threads/$threadId/project-contact", null, ContactDetails.serializer())
