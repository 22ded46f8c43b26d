package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

// --- blocklist ---------------------------------------------------------

@Serializable
data class BlockInput(
    val scope: String,
    val kind: String,
    val value: String,
    val projectId: Long? = null,
    val accountId: Long? = null,
    val note: String? = null,
    val purgeExisting: Boolean? = null,
)
