/*
 * Holds one project member's identity, role, flags and permission names as a kotlinx-serializable
 * value.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Decoding needs userId and role; other missing fields take their empty or false defaults.
 */
@Serializable
data class ProjectMember(
    val userId: Long,
    val name: String = "",
    val email: String = "",
    val disabled: Boolean = false,
    val role: String,
    val custom: Boolean = false,
    val permissions: List<String> = emptyList()
)
