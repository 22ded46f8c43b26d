package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Estado da base de conhecimento da IA.
 */
@Serializable
data class AiKnowledge(
    val version: String? = null,
    val sections: Int = 0,
    val chars: Int = 0,
    val fetchedAt: String? = null,
    val checkedAt: String? = null,
    val error: String? = null,
)
