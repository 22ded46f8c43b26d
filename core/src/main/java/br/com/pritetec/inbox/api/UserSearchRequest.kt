/*
 * Serializable holder for one search query string.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
internal data class UserSearchRequest(val query: String)
