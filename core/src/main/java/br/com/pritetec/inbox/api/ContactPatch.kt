/*
 * Serializable record of three optional contact text fields.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the null defaults.
 */
@Serializable
data class ContactPatch(
    val email: String? = null,
    val name: String? = null,
    val note: String? = null,
)
