/*
 * Holds a user's numeric id and name, decodable with kotlinx.serialization.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class EventUser(val id: Long, val name: String)
