/*
 * Serializable member data where role is required and permissions and email default to null.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class MemberInput(
    val role: String,
    val permissions: List<String>? = null,
    val email: String? = null,
)
