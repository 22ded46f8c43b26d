package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Uso de uma chamada de IA: o modelo que respondeu, o custo e a duração. */
@Serializable
data class AiUsage(
    val modelLabel: String = "",
    val costUsd: Double = 0.0,
    val costBrl: Double? = null,
    val durationMs: Long = 0,
)
