/*
 * Holds one AI model entry for kotlinx.serialization.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Decoding requires choice, id and label, while an omitted group or priceNote becomes null.
 */
@Serializable
data class AiKeyModel(
    val choice: String,
    val id: String,
    /** Label para exibição. */
    val label: String,
    val group: String? = null,
    val priceNote: String? = null,
    /** Padrão "catalog". */
    val pricing: String = "catalog",
)
