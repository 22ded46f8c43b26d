/*
 * Holds the editable IMAP/SMTP server settings as Compose state and renders editors for them. A
 * ServerFields is filled from AccountSettings through reset or of, can be overwritten from a
 * provider preset by email address, and is turned into an AccountCreateRequest. ServerFieldsView
 * binds each text field and TLS checkbox straight to that shared object, so edits show up at once
 * in later createRequest calls. HostPortRow only arranges the host, port and TLS controls for
 * narrow or wide windows.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.agentui.agentField
import br.com.pritetec.inbox.api.AccountCreateRequest
import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.data.MailPresets
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow

/** Editable server fields (IMAP/SMTP hosts, ports, TLS, credentials). */
class ServerFields {
    /**
     * Ports are kept as strings so the text fields can hold partial input; they start at 993 and
     * 465 with TLS on.
     */
    var imapHost by mutableStateOf(""); var imapPort by mutableStateOf("993"); var imapTls by mutableStateOf(true)
    var smtpHost by mutableStateOf(""); var smtpPort by mutableStateOf("465"); var smtpTls by mutableStateOf(true)
    var username by mutableStateOf(""); var password by mutableStateOf("")
    /**
     * Only checks that the trimmed text parses as an Int, so "" or "abc" throws with a user-facing
     * message, while " 587 " gives 587.
     */
    fun imapPortInt() = imapPort.trim().toIntOrNull() ?: throw IllegalArgumentException("Porta IMAP inválida.")
    fun smtpPortInt() = smtpPort.trim().toIntOrNull() ?: throw IllegalArgumentException("Porta SMTP inválida.")
    fun reset(s: AccountSettings) {
        imapHost = s.imapHost; imapPort = s.imapPort.toString(); imapTls = s.imapTls
        smtpHost = s.smtpHost; smtpPort = s.smtpPort.toString(); smtpTls = s.smtpTls
        // The password field always starts empty after a reset, whatever the settings hold.
        username = s.username; password = ""
    }
    /** Fill hosts/ports from the provider preset for this address; unchanged if there is no IMAP preset. */
    fun applyPreset(email: String) {
        // Leaves every field untouched when no preset matches or the preset has no IMAP host.
        val p = MailPresets.forEmail(email) ?: return
        val imap = p.imapHost ?: return
        imapHost = imap; imapPort = p.imapPort.toString(); imapTls = true
        // TLS is forced on for both protocols, and a preset without an SMTP host blanks smtpHost.
        smtpHost = p.smtpHost.orEmpty(); smtpPort = p.smtpPort.toString(); smtpTls = true
    }
    /** Build an account creation request from these fields; the login defaults to the address. */
    fun createRequest(email: String, displayName: String?, projectId: Long?) = AccountCreateRequest(
        email = email, displayName = displayName, projectId = projectId,
        imapHost = imapHost, imapPort = imapPortInt(), imapTls = imapTls,
        smtpHost = smtpHost, smtpPort = smtpPortInt(), smtpTls = smtpTls,
        username = username.ifEmpty { email }, password = password,
    )
    /**
     * Builds a fresh instance already loaded with the given settings.
     */
    companion object { fun of(s: AccountSettings) = ServerFields().apply { reset(s) } }
}

/** Bloco compartilhado de campos de servidor; [enabled] falso trava todos eles. */
@Composable
fun ServerFieldsView(
    f: ServerFields,
    passwordLabel: String,
    onHostEdit: () -> Unit = {},
    onUserEdit: () -> Unit = {},
    showPassword: Boolean = true,
    enabled: Boolean = true,
) {
    Text("Recebimento (IMAP)", style = MaterialTheme.typography.labelLarge)
    HostPortRow(
        host = { m ->
            Field("Servidor IMAP", f.imapHost, { f.imapHost = it.trim(); onHostEdit() },
                m.agentField("imap_host", "Servidor IMAP", f.imapHost, { f.imapHost = it.trim(); onHostEdit() }), enabled = enabled)
        },
        port = { m ->
            Field("Porta", f.imapPort, { f.imapPort = it.filter(Char::isDigit) },
                m.agentField("imap_porta", "Porta IMAP", f.imapPort, { f.imapPort = it.filter(Char::isDigit) }),
                number = true, enabled = enabled)
        },
        tls = { CheckRow("TLS", f.imapTls, {
            // Toggling TLS moves the port between 993 and 143 only when it still holds the other
            // standard value; a custom port such as "1993" is kept.
            f.imapTls = it
            // Turning TLS on with port "143" gives "993".
            if (it && f.imapPort == "143") f.imapPort = "993"
            // Turning TLS off with port "993" gives "143".
            if (!it && f.imapPort == "993") f.imapPort = "143"
        }, enabled) },
    )
    // The warning appears only while IMAP TLS is unchecked.
    if (!f.imapTls) InfoText("Sem TLS direto: o servidor tenta STARTTLS; se o provedor não oferecer, a senha trafega sem criptografia.")

    Text("Envio (SMTP)", style = MaterialTheme.typography.labelLarge)
    HostPortRow(
        host = { m ->
            Field("Servidor SMTP", f.smtpHost, { f.smtpHost = it.trim(); onHostEdit() },
                m.agentField("smtp_host", "Servidor SMTP", f.smtpHost, { f.smtpHost = it.trim(); onHostEdit() }), enabled = enabled)
        },
        port = { m ->
            Field("Porta", f.smtpPort, { f.smtpPort = it.filter(Char::isDigit) },
                m.agentField("smtp_porta", "Porta SMTP", f.smtpPort, { f.smtpPort = it.filter(Char::isDigit) }),
                number = true, enabled = enabled)
        },
        tls = { CheckRow("TLS", f.smtpTls, {
            // Unlike IMAP, unchecking SMTP TLS never changes the port.
            f.smtpTls = it
            // Only a port of "25" is moved, to "465", when TLS is switched on.
            if (it && f.smtpPort == "25") f.smtpPort = "465"
        }, enabled) },
    )
    InfoText("SMTP com TLS: porta 465 usa TLS direto; 587 exige STARTTLS.")

    // The username is trimmed on every edit, and onUserEdit runs after the state changes.
    Field("Usuário", f.username, { f.username = it.trim(); onUserEdit() },
        Modifier.fillMaxWidth().agentField("usuario", "Usuário", f.username, { f.username = it.trim(); onUserEdit() }), enabled = enabled)
    if (showPassword) {
        // The password is stored untrimmed, and the field is left out entirely when showPassword
        // is false.
        Field(passwordLabel, f.password, { f.password = it },
            Modifier.fillMaxWidth().agentField("senha", passwordLabel, f.password, { f.password = it }, true), password = true, enabled = enabled)
    }
}

/** Linha host+porta+TLS: uma linha fora do modo estreito; no modo estreito empilha servidor acima
    e porta+TLS abaixo. */
@Composable
private fun HostPortRow(
    host: @Composable (Modifier) -> Unit,
    port: @Composable (Modifier) -> Unit,
    tls: @Composable () -> Unit,
) {
    // In a narrow window the host takes the full width and the port is 120 dp wide; otherwise the
    // host fills the leftover row space by weight beside a 100 dp port.
    if (LocalNarrowWindow.current) {
        host(Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            port(Modifier.width(120.dp)); tls()
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            host(Modifier.weight(1f)); port(Modifier.width(100.dp)); tls()
        }
    }
}
