/*
 * Pairs a numeric id with an email as a kotlinx-serializable data value.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class RemovedProjectAccount(
    val id: Long,
    val email: String
)
