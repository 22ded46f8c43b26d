/*
 * Serializable matched and applied counts; either field decodes as zero when absent.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class RuleRunResult(
    val matched: Int = 0,
    val applied: Int = 0,
)
