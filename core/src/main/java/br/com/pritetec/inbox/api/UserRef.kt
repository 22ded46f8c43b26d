/*
 * Serializable public user reference with a numeric id; an absent name decodes as null.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class UserRef(
    val id: Long,
    val name: String? = null,
)
