package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Uma página de uma lista paginada por cursor; [nextCursor] nulo marca a última. */
@Serializable
data class Page<T>(val items: List<T>, val nextCursor: String? = null)
