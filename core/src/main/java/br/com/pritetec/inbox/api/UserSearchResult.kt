/*
 * Serializable list of user candidates; an absent items field decodes as empty.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
internal data class UserSearchResult(val items: List<UserCandidate> = emptyList())
