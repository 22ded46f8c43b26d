/*
 * Serializable account reference holding a numeric id and an email, with a display name that
 * defaults to null when absent.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class PersonalAccountRef(
    val id: Long,
    val email: String,
    val displayName: String? = null,
)
