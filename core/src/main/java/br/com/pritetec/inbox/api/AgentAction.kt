/*
 * Serializable record of one tool call, with its summary, affected thread ids, result text and
 * optional error.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take the defaults below: an empty thread list, result "ok" and a
 * null error.
 */
@Serializable
data class AgentAction(
    val id: Long,
    val tool: String,
    val summary: String,
    val threadIds: List<Long> = emptyList(),
    val result: String = "ok",
    val error: String? = null,
    val createdAt: String = "",
)
