/*
 * Decodes a registration decision that carries only a status string.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * The empty default lets payloads without a status still decode.
 */
@Serializable
internal data class RegistrationDecision(val status: String = "")
