package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Preferência de modelo/esforço.
 */
@Serializable
data class AiChoice(
    val model: String,
    val effort: String? = null,
)
