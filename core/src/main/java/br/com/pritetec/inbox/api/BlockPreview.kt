/*
 * Serializable record of a value with an existing count and exists flag; both default to 0 and
 * false when missing from the input.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class BlockPreview(
    val value: String,
    val existing: Int = 0,
    val exists: Boolean = false,
)
