/*
 * A serializable installer download: only url is required, and any omitted optional field decodes
 * as null.
 */
package br.com.pritetec.inbox.update

import kotlinx.serialization.Serializable

@Serializable
data class RemoteInstaller(
    val url: String,
    val sha256: String? = null,
    val size: Long? = null,
    val version: String? = null,
    val code: Int? = null,
    val signature: String? = null,
)
