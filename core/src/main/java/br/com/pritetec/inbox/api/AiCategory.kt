/*
 * Serializable category result; id, name and confidence default to null, but usage must be
 * supplied.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AiCategory(val categoryId: Long? = null, val categoryName: String? = null, val confidence: Double? = null, val reason: String = "", val usage: AiUsage)
