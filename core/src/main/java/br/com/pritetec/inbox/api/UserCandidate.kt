package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * A user offered as a suggestion: its [id], the [title] to display and an
 * optional [subtitle].
 */
@Serializable
data class UserCandidate(
    val id: String,
    val title: String,
    val subtitle: String? = null,
)
