package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer

/** `/users` — admin only. */
suspend fun ApiClient.users(): List<AdminUser> =
    adminCall(HttpMethod.Get, "/users", null, ListSerializer(AdminUser.serializer()))

suspend fun ApiClient.createUser(input: UserCreate): AdminUser =
    adminCall(
        HttpMethod.Post, "/users", json(UserCreate.serializer(), input),
        AdminUser.serializer(),
    )

suspend fun ApiClient.patchUser(id: Long, patch: UserPatch): AdminUser =
    adminCall(
        HttpMethod.Patch, "/users/$id", json(UserPatch.serializer(), patch),
        AdminUser.serializer(),
    )

/**
 * `PUT /users/{id}/projects`. Every membership is sent in its [forSave] form.
 */
suspend fun ApiClient.setUserProjects(id: Long, list: List<Membership>): AdminUser =
    adminCall(
        HttpMethod.Put, "/users/$id/projects",
        json(MembershipList.serializer(), MembershipList(list.map { it.forSave() })),
        AdminUser.serializer(),
    )

/**
 * The membership as sent on save: the project name cleared to null and custom
 * set to false, the rest kept.
 */
fun Membership.forSave(): Membership =
    copy(projectName = null, custom = false)

/** `/projects/{id}` members — admin only. */
suspend fun ApiClient.projectMembers(projectId: Long): List<ProjectMember> =
    adminCall(
        HttpMethod.Get, "/projects/$projectId/members", null,
        ListSerializer(ProjectMember.serializer()),
    )

suspend fun ApiClient.addProjectMember(
    projectId: Long,
    input: MemberInput,
): ProjectMember =
    adminCall(
        HttpMethod.Post, "/projects/$projectId/members",
        json(MemberInput.serializer(), input), ProjectMember.serializer(),
    )

/**
 * The member is addressed by userId in the path.
 */
suspend fun ApiClient.setProjectMember(
    projectId: Long,
    userId: Long,
    input: MemberInput,
): ProjectMember =
    adminCall(
        HttpMethod.Put, "/projects/$projectId/members/$userId",
        // The e-mail is cleared before sending.
        json(
            MemberInput.serializer(),
            input.copy(email = null),
        ), ProjectMember.serializer(),
    )

/**
 * Unlike the other calls, no response body is decoded here, so only the status is checked.
 */
suspend fun ApiClient.removeProjectMember(projectId: Long, userId: Long) {
    val resp = authed(HttpMethod.Delete, "/projects/$projectId/members/$userId")
    // Any non-2xx status throws the error built from the response, so returning normally means the
    // member was removed.
    if (!resp.status.isSuccess()) throw ErrorMessages.fromResponse(resp)
}

// ── Audit (admin) -----------------------------------------------------------

/**
 * `GET /audit/replies`, with a query built from whichever filters are set.
 */
suspend fun ApiClient.auditReplies(
    project: Long?,
    user: Long?,
    before: Long?,
): AuditPage {
    // Only the filters that are set go into the query, in the order project, user, before; for
    // example project=3 and before=100 give "?project=3&before=100".
    val q = listOfNotNull(
        project?.let { "project=$it" },
        user?.let { "user=$it" },
        before?.let { "before=$it" },
    )
    // With no filter set the path is sent bare, since joinToString would otherwise still add the
    // "?" prefix.
    return adminCall(
        HttpMethod.Get,
        "/audit/replies" + if (q.isEmpty()) "" else q.joinToString("&", "?"),
        null,
        AuditPage.serializer(),
    )
}

/** `GET /audit/replies/{id}`. */
suspend fun ApiClient.auditReply(id: Long): AuditReply =
    adminCall(HttpMethod.Get, "/audit/replies/$id", null, AuditReply.serializer())
