package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Corpo da recusa de um cadastro; um motivo nulo fica fora do JSON. */
@Serializable
data class RegistrationReject(val reason: String? = null)
