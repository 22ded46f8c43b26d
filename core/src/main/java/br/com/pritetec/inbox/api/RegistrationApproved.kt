package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Dados de onboarding quando o servidor aprova a inscrição. */
@Serializable
data class RegistrationApproved(
    val status: String = "active",
    val projectId: Long? = null,
    val accountId: Long? = null,
    val restored: Boolean = false,
    val replaced: ReplacedAccount? = null,
    val connector: ConnectorTestResult? = null,
)
