package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults are optional, so JSON omitting projectName, permissions or custom still
 * decodes.
 */
@Serializable
data class Membership(
    val projectId: Long,
    val role: String,
    val projectName: String? = null,
    /** Permissions of a custom role. */
    val permissions: List<String>? = null,
    /** True when the role for this project is a custom role. */
    val custom: Boolean = false,
)
