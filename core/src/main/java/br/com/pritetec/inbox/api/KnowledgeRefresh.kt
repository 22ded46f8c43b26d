/*
 * Serializable refresh result carrying a status, plus optional message and knowledge.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Omitted message or knowledge fields decode as null.
 */
@Serializable
data class KnowledgeRefresh(
    val status: String,
    val message: String? = null,
    val knowledge: AiKnowledge? = null,
)
