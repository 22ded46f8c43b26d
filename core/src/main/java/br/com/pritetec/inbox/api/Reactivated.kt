/*
 * Serializable id and status pair; fields missing from the input decode as 0 and an empty string.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
internal data class Reactivated(val id: Long = 0, val status: String = "")
