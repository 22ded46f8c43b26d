package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Assinatura de e-mail. */
@Serializable
data class SignatureModel(
    val id: Long,
    val name: String,
    val body: String,
    val updatedAt: String? = null,
)
