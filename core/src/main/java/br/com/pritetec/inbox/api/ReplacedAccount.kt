package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Outcome of one replaced account. */
@Serializable data class ReplacedAccount(
    val accountId: Long,
    val email: String = "",
    val removed: Boolean = false,
    val copied: ReplaceCopied? = null,
    val warnings: List<String> = emptyList(),
    val error: String? = null,
)
