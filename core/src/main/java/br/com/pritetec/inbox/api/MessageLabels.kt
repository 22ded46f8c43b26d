package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * A payload without labelIds decodes to an empty list, not an error.
 */
@Serializable
data class MessageLabels(
    val labelIds: List<Long> = listOf()
)
