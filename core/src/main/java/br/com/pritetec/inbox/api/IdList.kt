package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Lista de ids. */
@Serializable
data class IdList(val ids: List<Long>)
