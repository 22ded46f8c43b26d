/*
 * Serializable pairing of generated HTML text with the AiUsage reported for it.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AiText(
    val html: String,
    val usage: AiUsage,
)
