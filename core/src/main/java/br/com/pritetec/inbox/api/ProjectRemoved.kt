/*
 * Holds a removed project's data for kotlinx serialization; only id is required, and other missing
 * fields default to empty.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class ProjectRemoved(
    val id: Long,
    val slug: String = "",
    val removedAt: String = "",
    val purgeAt: String = "",
    val accountIds: List<Long> = emptyList(),
)
