package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Ação de uma regra, com o alvo (pasta, label ou categoria) conforme o type. */
@Serializable
data class RuleAction(
    val type: String,
    val folderPath: String? = null,
    val labelId: Long? = null,
    val categoryId: Long? = null,
)
