/*
 * Extension functions on ApiClient that remove, restore and list removed accounts and projects,
 * all routed through adminCall. Each call passes an HTTP method, a path, an optional JSON body and
 * the serializer used to decode the reply.
 */
package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.builtins.ListSerializer

// ---- Removal / restore (admin) ----

suspend fun ApiClient.removeAccount(id: Long, confirm: String): AccountRemoved =
    adminCall(
        HttpMethod.Delete,
        "/accounts/$id",
        json(RemovalConfirm.serializer(), RemovalConfirm(confirm)),
        AccountRemoved.serializer(),
    )

/**
 * The decoded Reactivated reply is dropped, so this returns Unit.
 */
suspend fun ApiClient.restoreAccount(id: Long) {
    adminCall(HttpMethod.Post, "/accounts/$id/restore", null, Reactivated.serializer())
}

suspend fun ApiClient.removedAccounts(): List<RemovedAccount> =
    adminCall(HttpMethod.Get, "/admin/accounts/removed", null, ListSerializer(RemovedAccount.serializer()))

/**
 * This works the same way as removeAccount: the confirm text is sent as a RemovalConfirm JSON body
 * on the DELETE request.
 */
suspend fun ApiClient.removeProject(id: Long, confirm: String): ProjectRemoved =
    adminCall(
        HttpMethod.Delete,
        "/projects/$id",
        json(RemovalConfirm.serializer(), RemovalConfirm(confirm)),
        ProjectRemoved.serializer(),
    )

suspend fun ApiClient.restoreProject(id: Long) {
    adminCall(HttpMethod.Post, "/projects/$id/restore", null, Reactivated.serializer())
}

suspend fun ApiClient.removedProjects(): List<RemovedProject> =
    adminCall(HttpMethod.Get, "/admin/projects/removed", null, ListSerializer(RemovedProject.serializer()))
