package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Corpo JSON de erro da API (`code`/`message`). */
@Serializable
data class ApiErrorBody(val code: String = "internal", val message: String = "")
