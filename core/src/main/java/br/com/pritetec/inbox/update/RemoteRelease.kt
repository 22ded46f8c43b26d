/*
 * A serializable release record whose version and code must both be present when decoding.
 */
package br.com.pritetec.inbox.update

import kotlinx.serialization.Serializable

@Serializable
data class RemoteRelease(
    val version: String,
    val code: Int,
)
