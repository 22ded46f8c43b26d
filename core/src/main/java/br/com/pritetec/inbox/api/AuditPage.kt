/*
 * Holds audit replies and users; absent keys decode as empty lists or null.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AuditPage(
    val items: List<AuditReply> = emptyList(),
    val users: List<AuditUser> = emptyList(),
    val nextBefore: Long? = null
)
