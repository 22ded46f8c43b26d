/*
 * Carries one contact's data, keyed by externalId, for kotlinx.serialization encoding and
 * decoding.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Every field but externalId has a default, so input lacking those fields still decodes.
 */
@Serializable
data class ProjectContactInfo(
    val externalId: String,
    val name: String? = null,
    val email: String? = null,
    val ticketCode: String? = null,
    val status: String? = null,
    val userId: String? = null,
    val extra: List<ProjectField> = emptyList(),
    val syncedAt: String? = null,
)
