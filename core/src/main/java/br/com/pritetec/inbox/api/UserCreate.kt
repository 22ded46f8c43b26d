/*
 * Holds the data needed to create a user, in a form kotlinx.serialization can encode and decode.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Only name, email and password must be present when decoding; the other fields take their
 * defaults if missing.
 */
@Serializable
data class UserCreate(
    val name: String,
    val email: String,
    val password: String,
    val jobTitle: String? = null,
    val isSuperadmin: Boolean = false,
    val canAddPersonalAccounts: Boolean? = null,
    val projects: List<Membership> = emptyList(),
)
