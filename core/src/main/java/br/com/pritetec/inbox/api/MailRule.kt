/*
 * Defines a mail rule record with its scope, position, match mode, condition, exception and action
 * lists, and hit statistics.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input lacking any field and,
 * under default settings, leaves default-valued fields out when encoding.
 */
@Serializable
data class MailRule(
    val id: Long = 0,
    val scope: String = "account",
    val accountId: Long? = null,
    val projectId: Long? = null,
    val name: String = "",
    val enabled: Boolean = true,
    val position: Int = 0,
    val match: String = "all",
    val conditions: List<RuleCondition> = emptyList(),
    val exceptions: List<RuleCondition> = emptyList(),
    val actions: List<RuleAction> = emptyList(),
    val stop: Boolean = false,
    val hits: Int = 0,
    val lastHitAt: String? = null,
    val canEdit: Boolean = false,
)
