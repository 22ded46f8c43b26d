/*
 * Maps Thunderbird's numeric socket codes to MailSecurity and builds MailEndpoint values for IMAP
 * and SMTP, filling in standard ports when none is usable. Each endpoint function calls its
 * matching security function. The warning functions then take the endpoint and return a Portuguese
 * message, or null when there is nothing to flag.
 */
package br.com.pritetec.inbox.platform

/** Traduz os códigos de segurança do Thunderbird (IMAP e SMTP) para a segurança do transporte. */
object ThunderbirdSecurity {
    fun imapSecurity(socketType: Int?, port: Int? = null): MailSecurity =
        when (socketType) {
            3 -> MailSecurity.Tls
            2 -> MailSecurity.StartTls
            1 -> MailSecurity.StartTlsIfAvailable
            // With no code, port 993 means TLS. Any other port, and any unknown code such as 0,
            // falls to None.
            null -> if (port == 993) MailSecurity.Tls else MailSecurity.None
            else -> MailSecurity.None
        }

    fun imapEndpoint(host: String, port: Int?, socketType: Int?): MailEndpoint {
        val security = imapSecurity(socketType, port)
        // For IMAP, the legacy tls flag is set only for implicit TLS.
        val legacyTls = security == MailSecurity.Tls
        // A null port or one outside 1..65535 falls back, e.g. port 0 with socketType 3 gives 993,
        // while null with null gives None on 143.
        return MailEndpoint(
            host = host,
            port = port?.takeIf { it in 1..65535 } ?: if (legacyTls) 993 else 143,
            tls = legacyTls,
            security = security,
        )
    }

    fun imapWarning(e: MailEndpoint): String? = when (e.security) {
        // Implicit TLS only warns when it sits on 143.
        MailSecurity.Tls -> if (e.port == 143) "IMAP com TLS direto na porta 143: confira a porta (o normal é 993)." else null
        MailSecurity.StartTls, MailSecurity.StartTlsIfAvailable -> "IMAP com STARTTLS (porta ${e.port}): a conexão começa sem criptografia e é protegida em seguida. Se o provedor aceitar, prefira TLS na porta 993."
        MailSecurity.None -> "IMAP sem criptografia (porta ${e.port}): a senha trafega em texto puro. Prefira TLS na porta 993."
    }

    /**
     * Traduz o `trySsl` do TB para a segurança do SMTP.
     * Sem ele, só a porta 465 vira TLS implícito; qualquer outra fica sem criptografia.
     */
    fun smtpSecurity(trySsl: Int?, port: Int? = null): MailSecurity =
        when (trySsl) {
            3 -> MailSecurity.Tls
            2 -> MailSecurity.StartTls
            1 -> MailSecurity.StartTlsIfAvailable
            null -> if (port == 465) MailSecurity.Tls else MailSecurity.None
            else -> MailSecurity.None
        }

    fun smtpEndpoint(host: String, port: Int?, trySsl: Int?): MailEndpoint {
        val security = smtpSecurity(trySsl, port)
        // Unlike IMAP, the SMTP tls flag is also set for StartTls.
        val legacyTls = security == MailSecurity.Tls || security == MailSecurity.StartTls
        // Example: trySsl 2 with no port gives StartTls on 587; trySsl null with port 70000 gives
        // None, so 25.
        val effectivePort = port?.takeIf { it in 1..65535 } ?: when (security) {
            MailSecurity.Tls -> 465
            MailSecurity.None -> 25
            // O 25 só vale quando a segurança é None.
            MailSecurity.StartTls, MailSecurity.StartTlsIfAvailable -> 587
        }
        return MailEndpoint(
            host = host,
            port = effectivePort,
            tls = legacyTls,
            security = security,
        )
    }

    fun smtpWarning(e: MailEndpoint): String? = when (e.security) {
        MailSecurity.None -> "SMTP sem criptografia (porta ${e.port}): prefira TLS na porta 465."
        // Tls and StartTls produce no warning.
        MailSecurity.StartTlsIfAvailable -> "SMTP com STARTTLS só se disponível (porta ${e.port}): o envio pode sair sem criptografia."
        else -> null
    }
}
