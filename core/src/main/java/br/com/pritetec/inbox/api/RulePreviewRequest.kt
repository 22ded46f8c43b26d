/*
 * Serializable preview request: a required rule, an optional folder id, and a day window
 * defaulting to 30.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class RulePreviewRequest(
    val rule: RuleInput,
    val folderId: Long? = null,
    val days: Int = 30,
)
