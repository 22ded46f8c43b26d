/*
 * Serializable pair of a numeric id and name, both required when decoding.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AuditRef(val id: Long, val name: String)
