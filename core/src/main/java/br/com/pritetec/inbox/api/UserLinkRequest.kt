/*
 * Holds a single nullable user id for serialization as a request payload.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates the serializer, keyed by property name userId.
 */
@Serializable
internal data class UserLinkRequest(val userId: String?)
