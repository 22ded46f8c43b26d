package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Input describing a rule: its conditions, exceptions and actions. */
@Serializable
data class RuleInput(
    val scope: String,
    val accountId: Long? = null,
    val projectId: Long? = null,
    val name: String,
    val enabled: Boolean = true,
    val match: String = "all",
    val conditions: List<RuleCondition> = emptyList(),
    val exceptions: List<RuleCondition> = emptyList(),
    val actions: List<RuleAction> = emptyList(),
    val stop: Boolean = false,
)
