/*
 * Picks suggested mail servers from an address's domain: Gmail domains get IMAP/SMTP hosts and an
 * app-password hint, Microsoft domains get an unsupported preset, and other domains get null.
 */
package br.com.pritetec.inbox.data

object MailPresets {
    /** Domínios Microsoft 365/Outlook — exigem OAuth2, não senha (não suportado). */
    private val microsoft = setOf(
        "outlook.com", "hotmail.com", "live.com", "msn.com",
        "office365.com", "outlook.com.br", "hotmail.com.br",
    )

    fun domainOf(email: String): String = email.substringAfterLast('@', "").trim().lowercase()

    /** null = sem preset. unsupported = avisar e não conectar. */
    fun forEmail(email: String): MailPreset? {
        val d = domainOf(email)
        return when {
            // An address without a domain gets no preset.
            d.isEmpty() -> null
            d == "gmail.com" || d == "googlemail.com" -> MailPreset(
                imapHost = "imap.gmail.com", imapPort = 993,
                smtpHost = "smtp.gmail.com", smtpPort = 465,
                hint = "Gmail: use uma senha de app do Google (Conta Google → Segurança → " +
                    "Senhas de app). A senha normal é recusada.",
            )
            // Tenant domains such as "corp.onmicrosoft.com" also match; hosts stay null here.
            d in microsoft || d.endsWith(".onmicrosoft.com") -> MailPreset(
                hint = "Microsoft 365/Outlook exige OAuth2, que o WeS Inbox ainda não " +
                    "suporta. Essa conta não vai conectar com senha.",
                unsupported = true,
            )
            else -> null
        }
    }
}
