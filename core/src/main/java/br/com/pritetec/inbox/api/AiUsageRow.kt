/*
 * One serializable row of AI usage totals: call count, token counts and USD cost, tagged with
 * project, user, model and purpose.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoded; only projectId, projectName and costBrl allow
 * null.
 */
@Serializable
data class AiUsageRow(
    val projectId: Long? = null,
    val projectName: String? = null,
    val userName: String = "",
    val model: String = "",
    val purpose: String = "",
    val calls: Long = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cacheReadTokens: Long = 0,
    val costUsd: Double = 0.0,
    val costBrl: Double? = null,
)
