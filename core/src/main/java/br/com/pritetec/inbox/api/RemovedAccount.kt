/*
 * Describes a removed account as a serializable value, with its related users, project and removal
 * timing.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and email; any other missing key takes its default.
 */
@Serializable
data class RemovedAccount(
    val id: Long,
    val email: String,
    val displayName: String? = null,
    val project: RemovedAccountProject? = null,
    val owner: UserRef? = null,
    val removedAt: String = "",
    val purgeAt: String = "",
    val removedBy: UserRef? = null,
    val removedWithProject: Boolean = false,
)
