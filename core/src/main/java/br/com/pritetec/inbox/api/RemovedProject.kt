package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Projeto soft-deletado, com as contas dele. */
@Serializable
data class RemovedProject(
    val id: Long,
    val slug: String,
    val name: String,
    val domain: String? = null,
    val removedAt: String = "",
    val purgeAt: String = "",
    val removedBy: UserRef? = null,
    val accounts: List<RemovedProjectAccount> = emptyList(),
)
