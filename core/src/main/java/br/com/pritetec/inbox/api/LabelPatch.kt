/*
 * Serializable label fields, all nullable and null by default, so any subset may be sent.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class LabelPatch(
    val name: String? = null,
    val color: String? = null,
    val position: Int? = null,
)
