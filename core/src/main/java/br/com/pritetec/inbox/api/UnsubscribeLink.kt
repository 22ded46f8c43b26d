/*
 * Serializable value holding optional http and mailto unsubscribe targets plus a oneClick flag.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Fields missing from input decode to null, null and false.
 */
@Serializable
data class UnsubscribeLink(
    val http: String? = null,
    val mailto: String? = null,
    val oneClick: Boolean = false
)
