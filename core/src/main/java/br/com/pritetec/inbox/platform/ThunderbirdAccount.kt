package br.com.pritetec.inbox.platform

import java.util.Locale

/**
 * Uma conta recuperada de um perfil do Thunderbird. Só contas IMAP são suportadas;
 * POP3 e outros tipos ficam marcados como não suportados.
 *
 * [imap]/[smtp] podem ser `null`; o [key] identifica a conta no perfil.
 */
data class ThunderbirdAccount(
    val key: String,
    val type: String,
    val email: String,
    val displayName: String?,
    val accountName: String?,
    val imap: MailEndpoint?,
    val smtp: MailEndpoint?,
    val username: String,
    /** usuário SMTP, se houver um próprio. */
    val smtpUsername: String?,
    val signatureHtml: String?,
    val warnings: List<String> = emptyList(),
) {
    /**
     * True exactly when unsupportedReason is null; an IMAP account without an endpoint is still
     * unsupported.
     */
    val supported: Boolean get() = type == "imap" && imap != null

    /** Motivo de a conta não poder ser importada; `null` quando é suportada. */
    val unsupportedReason: String?
        get() = when {
            type == "pop3" -> "não suportada (POP3)"
            // Locale.ROOT keeps the label the same in every user locale, avoiding e.g. the Turkish
            // dotless i.
            type != "imap" -> "não suportada (${type.uppercase(Locale.ROOT)})"
            else -> if (imap == null) "sem servidor IMAP" else null
        }
}
