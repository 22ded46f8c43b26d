/*
 * Serializable report of AI usage over a period: call count, USD and BRL totals, and per-row
 * items.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * totalBrl defaults to 0.0, so input without that field still decodes.
 */
@Serializable
data class AiUsageReport(
    val from: String,
    val to: String,
    val totalUsd: Double,
    val calls: Long,
    val items: List<AiUsageRow>,
    val totalBrl: Double = 0.0
)
