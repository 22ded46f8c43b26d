package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Headers brutos de uma resposta, como texto. */
@Serializable
data class RawHeaders(val headers: String = "")
