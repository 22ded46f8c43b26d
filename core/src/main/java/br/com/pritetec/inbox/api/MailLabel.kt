package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Tag customizável.
 */
@Serializable
data class MailLabel(
    val id: Long,
    val scope: String,
    val projectId: Long? = null,
    val accountId: Long? = null,
    val ownerUserId: Long? = null,
    val name: String,
    val color: String,
    val position: Int = 0,
    val canEdit: Boolean = false
) {
    /** Etiquetas de escopo "account"/"project" valem só na conta/projeto correspondente; os demais escopos valem sempre. */
    fun appliesTo(accountId: Long, projectId: Long?): Boolean = when (scope) {
        "account" -> this.accountId == accountId
        "project" -> projectId != null && this.projectId == projectId
        else -> true
    }
}
