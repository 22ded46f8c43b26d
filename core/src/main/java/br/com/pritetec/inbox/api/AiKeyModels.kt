/*
 * Groups one provider's AI model entries with a listed flag.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * None of the fields has a default, so decoding requires all three.
 */
@Serializable
data class AiKeyModels(
    val provider: String,
    val listed: Boolean,
    val models: List<AiKeyModel>,
)
