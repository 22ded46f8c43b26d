/*
 * Serializable counts of spam report outcomes; any count missing from decoded input defaults to
 * zero.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class SpamReportResult(
    val reported: Int = 0,
    val already: Int = 0,
    val skipped: Int = 0,
)
