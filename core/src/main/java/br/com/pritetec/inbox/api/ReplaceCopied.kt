/*
 * Four serializable counts; any count missing from decoded input becomes zero.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class ReplaceCopied(
    val labels: Int = 0,
    val rules: Int = 0,
    val blocks: Int = 0,
    val contacts: Int = 0
)
