package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

// ---------- API ----------

@Serializable
data class UnsubscribeRequest(
    val id: Long,
    val createdAt: String = "",
    val fullUrl: String = "",
    val baseUrl: String = "",
    val method: String = "",
    val status: String = "",
    val httpStatus: Int? = null,
    val error: String? = null,
    val accountEmail: String? = null,
    val sender: String? = null,
    val userName: String? = null
)
