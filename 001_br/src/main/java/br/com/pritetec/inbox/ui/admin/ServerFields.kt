package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import br.com.pritetec.inbox.api.AccountCreateRequest
import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.data.MailPresets

/** Editable server fields (IMAP/SMTP hosts, ports, TLS, credentials). */
class ServerFields {
    /**
     * Ports are kept as text and parsed only when needed; defaults are 993 and 465, with TLS on.
     */
    var imapHost by mutableStateOf(""); var imapPort by mutableStateOf("993"); var imapTls by mutableStateOf(true)
    var smtpHost by mutableStateOf(""); var smtpPort by mutableStateOf("465"); var smtpTls by mutableStateOf(true)
    var username by mutableStateOf(""); var password by mutableStateOf("")
    /**
     * Surrounding spaces are ignored (" 993 " gives 993); blank or non-numeric text throws
     * IllegalArgumentException.
     */
    fun imapPortInt() = imapPort.trim().toIntOrNull() ?: throw IllegalArgumentException("Porta IMAP inválida.")
    fun smtpPortInt() = smtpPort.trim().toIntOrNull() ?: throw IllegalArgumentException("Porta SMTP inválida.")
    fun reset(s: AccountSettings) {
        imapHost = s.imapHost; imapPort = s.imapPort.toString(); imapTls = s.imapTls
        smtpHost = s.smtpHost; smtpPort = s.smtpPort.toString(); smtpTls = s.smtpTls
        // The password is never filled in from settings and always starts empty after a reset.
        username = s.username; password = ""
    }
    /** Fill hosts/ports from the provider preset for this address; unchanged if there is no IMAP preset. */
    fun applyPreset(email: String) {
        val p = MailPresets.forEmail(email) ?: return
        // If the preset has no IMAP host, every field stays unchanged, including SMTP.
        val imap = p.imapHost ?: return
        imapHost = imap; imapPort = p.imapPort.toString(); imapTls = true
        // A preset with no SMTP host leaves an empty SMTP host.
        smtpHost = p.smtpHost.orEmpty(); smtpPort = p.smtpPort.toString(); smtpTls = true
    }
    /** Build an account creation request from these fields; the login defaults to the address. */
    fun createRequest(email: String, displayName: String?, projectId: Long?) = AccountCreateRequest(
        email = email, displayName = displayName, projectId = projectId,
        imapHost = imapHost, imapPort = imapPortInt(), imapTls = imapTls,
        smtpHost = smtpHost, smtpPort = smtpPortInt(), smtpTls = smtpTls,
        username = username.ifEmpty { email }, password = password,
    )
    companion object { fun of(s: AccountSettings) = ServerFields().apply { reset(s) } }
}
