/*
 * Serializable pair of message and thread counts, where absent fields decode as zero.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class EmptyFolderResult(
    val messages: Int = 0,
    val threads: Int = 0
)
