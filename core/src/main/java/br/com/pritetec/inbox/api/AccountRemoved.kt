package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Conta removida, com as datas de remoção e de limpeza. */
@Serializable
data class AccountRemoved(
    val id: Long,
    val email: String = "",
    val removedAt: String = "",
    val purgeAt: String = ""
)
