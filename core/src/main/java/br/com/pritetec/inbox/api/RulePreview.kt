/*
 * Serializable rule-preview result whose fields all have defaults, so a decode with absent keys
 * yields zero counts and an empty sample.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class RulePreview(
    val count: Int = 0,
    val sample: List<ThreadSummary> = emptyList(),
    val unknownDelivery: Int = 0,
    val regexUndecided: Int = 0,
)
