/*
 * Serializable label data: scope, name and color are required, while accountId and projectId
 * default to null.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class LabelInput(
    val scope: String,
    val name: String,
    val color: String,
    val accountId: Long? = null,
    val projectId: Long? = null,
)
