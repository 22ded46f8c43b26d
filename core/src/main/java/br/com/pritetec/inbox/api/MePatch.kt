/*
 * Serializable holder for an optional name and job title, both defaulting to null.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class MePatch(
    val name: String? = null,
    val jobTitle: String? = null,
)
