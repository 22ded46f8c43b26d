/*
 * Serializable rule-run parameters; an omitted folderId decodes as null and omitted days as 30.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class RuleRunRequest(
    val folderId: Long? = null,
    val days: Int = 30,
)
