/*
 * Serializable user record: id and name, with a reply count defaulting to zero.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AuditUser(
    val id: Long,
    val name: String,
    val replies: Int = 0,
)
