/*
 * Serializable contact data where only scope and email are required.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so decoding tolerates their absence.
 */
@Serializable
data class ContactInput(
    val scope: String,
    val email: String,
    val name: String? = null,
    val note: String? = null,
    val projectId: Long? = null,
    val accountId: Long? = null,
)
