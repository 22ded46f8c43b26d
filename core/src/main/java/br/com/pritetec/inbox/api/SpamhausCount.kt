/*
 * Serializable pair of counts; either field missing from the input decodes as zero.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class SpamhausCount(
    val total: Int = 0,
    val matched: Int = 0,
)
