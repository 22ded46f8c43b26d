package br.com.pritetec.inbox.data

/** Servidores conhecidos de alguns provedores comuns — só sugestão. */
data class MailPreset(
    val imapHost: String? = null,
    val imapPort: Int = 993,
    val smtpHost: String? = null,
    val smtpPort: Int = 465,
    val hint: String? = null,
    val unsupported: Boolean = false,
)
