package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A condition of a rule: a field, an operator and an optional value and name. */
@Serializable
data class RuleCondition(
    val field: String,
    val op: String,
    val value: JsonElement? = null,
    val name: String? = null,
)
