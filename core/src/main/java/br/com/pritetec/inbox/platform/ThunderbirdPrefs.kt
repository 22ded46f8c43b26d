/*
 * Turns the text of a Thunderbird prefs.js into account descriptions ready for import. parse hands
 * the text to PrefsReader and gets a map from key to value, and accounts walks the comma list in
 * mail.accountmanager.accounts. Each account id is then resolved through its server, first
 * identity and SMTP keys. The readers str, int and bool accept any PrefValue variant, so a value
 * stored as a string or a number is still read. Security and import warnings go into one list per
 * account, and only imap accounts collect them.
 */
package br.com.pritetec.inbox.platform

object ThunderbirdPrefs {

    /** Tipos de servidor que não viram conta. */
    private val IGNORED_TYPES = setOf("none", "local", "rss", "im", "nntp")

    fun parse(text: String): Map<String, PrefValue> = PrefsReader(text).readAll()

    /**
     * Numbers and booleans come back as text, so a numeric id such as Num 3 still builds keys like
     * mail.server.3.
     */
    private fun str(map: Map<String, PrefValue>, key: String): String? = when (val v = map[key]) {
        null -> null
        is PrefValue.Str -> v.value
        is PrefValue.Num -> v.value.toString()
        is PrefValue.Bool -> v.value.toString()
    }

    /**
     * Strings are trimmed before parsing, so " 993 " gives 993; a non-numeric string or a Bool
     * gives null.
     */
    private fun int(map: Map<String, PrefValue>, key: String): Int? = when (val v = map[key]) {
        is PrefValue.Num -> v.value.toInt()
        is PrefValue.Str -> v.value.trim().toIntOrNull()
        else -> null
    }

    /**
     * A missing key counts as false, and a string counts as true only when it is exactly "true".
     */
    private fun bool(map: Map<String, PrefValue>, key: String): Boolean = when (val v = map[key]) {
        is PrefValue.Bool -> v.value
        is PrefValue.Str -> v.value == "true"
        is PrefValue.Num -> v.value != 0L
        null -> false
    }

    /**
     * A null input or empty pieces are dropped, so "a, ,b" gives [a, b] and null gives an empty
     * list.
     */
    private fun csv(s: String?): List<String> =
        (s ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** Contas de e-mail definidas em [prefs]; contas sem servidor ou de tipo ignorado ficam de fora. */
    fun accounts(prefs: Map<String, PrefValue>): List<ThunderbirdAccount> =
        csv(str(prefs, "mail.accountmanager.accounts")).mapNotNull { account(prefs, it) }

    fun accounts(prefsJs: String): List<ThunderbirdAccount> = accounts(parse(prefsJs))

    private fun account(prefs: Map<String, PrefValue>, acc: String): ThunderbirdAccount? {
        // Accounts with no server id or no server type are skipped by mapNotNull in accounts.
        val server = str(prefs, "mail.account.$acc.server") ?: return null
        val serverPrefix = "mail.server.$server"
        val type = str(prefs, "$serverPrefix.type")?.lowercase() ?: return null
        if (type in IGNORED_TYPES) return null

        // Only the first listed identity is used for email, name, signature and SMTP.
        val identityPrefix = csv(str(prefs, "mail.account.$acc.identities")).firstOrNull()?.let { "mail.identity.$it" }
        val hostname = str(prefs, "$serverPrefix.hostname")?.trim().orEmpty()
        val userName = str(prefs, "$serverPrefix.userName")?.trim().orEmpty()
        val email = emailOf(prefs, identityPrefix, hostname, userName)

        // Avisos de segurança e de importação só são coletados para contas IMAP.
        val warnings = mutableListOf<String>()
        // A pop3 account, or an imap account without a hostname, gets a null imap endpoint.
        val imap = if (type == "imap" && hostname.isNotEmpty()) imapOf(prefs, serverPrefix, hostname, warnings) else null

        val smtpPrefix = smtpPrefix(prefs, identityPrefix)
        // Passing null instead of the list means SMTP warnings are discarded for non-imap
        // accounts.
        val smtp = smtpPrefix?.let { smtpOf(prefs, it, if (type == "imap") warnings else null) }
        val smtpUser = smtpPrefix?.let { text(prefs, "$it.username") }
        // A null smtp here covers both a missing SMTP id and an id with no hostname under either
        // prefix.
        if (type == "imap") warnings.addAll(importWarnings(smtp, smtpUser, userName))

        return ThunderbirdAccount(
            key = acc,
            type = type,
            email = email.lowercase(),
            displayName = identityPrefix?.let { text(prefs, "$it.fullName") },
            accountName = text(prefs, "$serverPrefix.name"),
            imap = imap,
            smtp = smtp,
            username = userName.ifEmpty { email },
            smtpUsername = smtpUser,
            signatureHtml = identityPrefix?.let { signatureOf(prefs, it) },
            warnings = warnings,
        )
    }

    private fun imapOf(
        prefs: Map<String, PrefValue>,
        serverPrefix: String,
        hostname: String,
        warnings: MutableList<String>,
    ): MailEndpoint =
        ThunderbirdSecurity.imapEndpoint(
            host = hostname,
            port = int(prefs, "$serverPrefix.port"),
            socketType = int(prefs, "$serverPrefix.socketType"),
        ).also { ThunderbirdSecurity.imapWarning(it)?.let(warnings::add) }

    private fun smtpOf(prefs: Map<String, PrefValue>, p: String, warnings: MutableList<String>?): MailEndpoint {
        // The !! depends on smtpPrefix returning a prefix only when its hostname key exists.
        val h = str(prefs, "$p.hostname")!!.trim()
        // A port of zero or below is treated as unset.
        val port = int(prefs, "$p.port")?.takeIf { it > 0 }
        return ThunderbirdSecurity.smtpEndpoint(h, port, int(prefs, "$p.try_ssl"))
            .also { e -> if (warnings != null) ThunderbirdSecurity.smtpWarning(e)?.let(warnings::add) }
    }

    /** Assinatura HTML da identidade, quando marcada como HTML e não vazia. */
    private fun signatureOf(prefs: Map<String, PrefValue>, identityPrefix: String): String? =
        identityPrefix.takeIf { bool(prefs, "$it.htmlSigFormat") }
            ?.let { str(prefs, "$it.htmlSigText") }
            ?.takeIf { !it.isBlank() }

    private fun text(map: Map<String, PrefValue>, key: String): String? =
        str(map, key)?.trim()?.takeIf { it.isNotEmpty() }

    /** Avisos de importação: identidade sem SMTP ou usuário do SMTP diferente do IMAP. */
    private fun importWarnings(smtp: MailEndpoint?, smtpUser: String?, userName: String): List<String> =
        listOfNotNull(
            if (smtp == null) "Sem servidor de saída (SMTP) na identidade: preencha depois em Contas." else null,
            if (smtpUser != null && userName.isNotEmpty() && smtpUser != userName)
                "Usuário do SMTP ($smtpUser) é diferente do IMAP: o MailPonte usa o mesmo usuário " +
                    "e senha nos dois."
            else null,
        )

    /** Address da identidade; sem ela, deduzido do login e do servidor. */
    private fun emailOf(prefs: Map<String, PrefValue>, identityPrefix: String?, hostname: String, userName: String): String {
        // A non-blank useremail on the identity wins over anything derived from the login.
        if (identityPrefix != null) str(prefs, "$identityPrefix.useremail")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return when {
            '@' in userName -> userName
            hostname.isNotEmpty() && userName.isNotEmpty() -> "$userName@$hostname"
            else -> userName
        }
    }

    /** Prefixo das preferências do servidor SMTP da identidade, ou do servidor SMTP padrão. */
    private fun smtpPrefix(prefs: Map<String, PrefValue>, identityPrefix: String?): String? {
        // The identity's own non-blank smtpServer comes first, then the mail.smtp default, then
        // the mail.outgoingserver default.
        val smtpId = identityPrefix?.let { str(prefs, "$it.smtpServer")?.takeIf { s -> s.isNotBlank() } }
            ?: str(prefs, "mail.smtp.defaultserver")
            ?: str(prefs, "mail.outgoingserver.defaultserver")
            ?: return null
        // Both key families are tried for the same id, and the first one with a hostname is
        // chosen.
        return listOf("mail.smtpserver.$smtpId", "mail.outgoingserver.$smtpId")
            .firstOrNull { str(prefs, "$it.hostname") != null }
    }
}
