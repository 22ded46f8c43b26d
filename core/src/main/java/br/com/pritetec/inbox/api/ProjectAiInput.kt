package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * AI configuration for a project. [models] maps a step id to the
 * user's chosen [AiChoice] for that step. [knowledgeBaseMd] is
 * free-form Markdown.
 */
@Serializable
data class ProjectAiInput(
    val models: Map<String, AiChoice>,
    val tone: String,
    val knowledgeBaseMd: String,
)
