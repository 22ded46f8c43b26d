package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * What the user approved for a registration.
 */
@Serializable
data class RegistrationApproval(
    val accountId: Long? = null,
    val password: String? = null,
    val imapHost: String? = null,
    val imapPort: Int? = null,
    val imapTls: Boolean? = null,
    val username: String? = null,
    val smtpHost: String? = null,
    val replaceAccountId: Long? = null,
) {
    /**
     * Each factory fills exactly one path: linkAccount sets only accountId, and withPassword never
     * sets accountId or replaceAccountId. In withPassword, null means "same as the suggestion", so
     * an imapPort of 993 against a suggested 993 is sent as null.
     */
    companion object {
        /** Links an existing account, no credentials. */
        fun linkAccount(accountId: Long) = RegistrationApproval(accountId = accountId)

        /**
         * New account. A field is included only when it differs from the
         * suggestion; otherwise it is left null.
         */
        fun withPassword(
            password: String,
            edited: RegistrationSuggestion,
            suggestion: RegistrationSuggestion,
        ) = RegistrationApproval(
            password = password,
            imapHost = edited.imapHost.takeIf { it != suggestion.imapHost },
            imapPort = edited.imapPort.takeIf { it != suggestion.imapPort },
            imapTls = edited.imapTls.takeIf { it != suggestion.imapTls },
            username = edited.username.takeIf { it != suggestion.username },
            smtpHost = edited.smtpHost.takeIf { it != suggestion.smtpHost },
        )
    }
}
