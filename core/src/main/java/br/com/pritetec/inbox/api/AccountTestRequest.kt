package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Dados IMAP para testar uma conta. */
@Serializable
data class AccountTestRequest(
    val imapHost: String,
    val imapPort: Int = 993,
    val imapTls: Boolean = true,
    val username: String,
    val password: String
)
