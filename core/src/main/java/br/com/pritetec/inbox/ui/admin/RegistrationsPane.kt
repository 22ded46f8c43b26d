/*
 * Renders the admin views for automatic registration requests: a selectable list of pending
 * requests and a detail pane for one request. The detail pane reads per-request state from
 * vm.registrations.ui, a map keyed by registration id. From that state it shows the approval
 * result, a rejection banner, or the activation controls. Activation links the account named in
 * the suggestion when one exists, or else collects an IMAP password and optional mailbox edits.
 * Both paths pass on the replacement chosen in ReplaceChooser, and rejection only runs after a
 * confirmation dialog.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Registration
import br.com.pritetec.inbox.api.RegistrationApproved
import br.com.pritetec.inbox.api.RegistrationSuggestion
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.LabeledValue
import br.com.pritetec.inbox.ui.components.MonoBlock
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.SelectableItem
import br.com.pritetec.inbox.ui.components.StatusChip

/** Selectable list of pending registrations; shows nothing when the list is empty. */
@Composable
fun PendingRegistrations(list: List<Registration>, selected: Long?, onSelect: (Long) -> Unit) {
    if (list.isEmpty()) return
    Surface(Modifier.fillMaxWidth().padding(vertical = 8.dp),
        shape = Sections.itemShape, color = MaterialTheme.colorScheme.tertiaryContainer) {
        Column(Modifier.padding(12.dp)) {
            // The header count comes from pendingRegistrationsText, so 1 gives the singular form
            // and 3 gives "3 cadastros pendentes".
            Text(pendingRegistrationsText(list.size), style = MaterialTheme.typography.titleSmall)
            InfoText("Projetos que pediram cadastro automático. Abra um para ativar ou recusar.")
            list.forEach { r ->
                SelectableItem(selected = selected == r.id,
                    onClick = { onSelect(r.id) }) {
                    Text(r.name, style = MaterialTheme.typography.titleSmall)
                    // The subtitle joins slug and mailbox with a kind label from kindSuffix; for
                    // example, a restore request ends with " · projeto removido".
                    InfoText("${r.slug} · ${r.mailboxEmail}${kindSuffix(r)}")
                }
            }
        }
    }
}

/**
 * Flags are checked in a fixed order so at most one label shows: restore wins over update, and
 * update wins over new account. A request with none of the flags gets an empty suffix and shows
 * only slug and email.
 */
private fun kindSuffix(r: Registration): String = when {
    r.isRestore -> " · projeto removido"
    r.isUpdate -> " · atualização"
    r.isNewAccount -> " · conta a mais"
    else -> ""
}

@Composable
fun RegistrationDetail(vm: AdminViewModel, reg: Registration) {
    val s = vm.registrations
    val all by s.ui.collectAsState()
    // A registration with no entry in the map yet falls back to a default RegistrationUi, so the
    // activation section appears before any action has run.
    val ui = all[reg.id] ?: RegistrationUi()
    // Keyed on reg.id, so opening another registration resets the dialog flag and the chosen
    // replacement instead of carrying them over.
    var confirmReject by remember(reg.id) { mutableStateOf(false) }
    // Chosen in ReplaceChooser and passed on when activating.
    var replace by remember(reg.id) { mutableStateOf<Long?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
        PageHeader(
            title = "Cadastro de ${reg.name}",
            subtitle = "Pedido de cadastro automático vindo do projeto",
            icon = FaGlyph.Building,
        ) {
            // Each chip has its own if, so several can show at once, unlike kindSuffix, which
            // picks one.
            if (reg.isUpdate) StatusChip("atualização",
                "O projeto já está ativo e mandou chaves novas; nada muda até ativar.")
            if (reg.isNewAccount) StatusChip("conta a mais",
                "Outra caixa do projeto já ativo; ativar só cria a conta dentro dele.")
            if (reg.isRestore) StatusChip("projeto removido",
                "O projeto foi removido e ainda está no prazo; ativar o reativa.")
        }
        SectionCard("O que o projeto mandou", icon = FaGlyph.ListUl) {
            RegistrationFacts(vm, reg)
        }
        // An approval result takes precedence over rejection; once either is set, the activation
        // controls and the error banner are no longer rendered.
        val approved = ui.approved
        if (approved != null) {
            SectionCard("Resultado", icon = FaGlyph.CircleCheck) {
                ApprovedBox(reg, approved)
                // The replaced box appears only when the approval response reports a replaced
                // item.
                approved.replaced?.let { ReplacedBox(it) }
            }
        } else if (ui.rejected) {
            ResultBanner("Cadastro de ${reg.name} recusado.", ok = false)
        } else {
            SectionCard("Ativar", description = "A caixa é conferida antes de ativar",
                icon = FaGlyph.Key) {
                if (reg.isRestore) InfoText(
                    "Ativar reativa o projeto, com as caixas que foram removidas junto com ele.")
                ReplaceChooser(vm, reg, replace) { replace = it }
                if (reg.suggestion.accountId != null) {
                    // The suggestion already names a local account for this
                    // mailbox, so link it instead of asking for a password.
                    LinkExistingAccount(reg, ui.busy) { s.linkExisting(reg, replace) }
                } else {
                    PasswordApproval(reg, ui.busy) { password, suggestion ->
                        s.approveWithPassword(reg, password, suggestion, replace)
                    }
                }
                // Errors appear only in the activation branch, so an error left in state is hidden
                // once the request is approved or rejected.
                ui.error?.let { ResultBanner(it, ok = false) }
                // Disabled while busy, so rejection cannot be started while an approve or link
                // call is still running.
                TextButton(onClick = { confirmReject = true }, enabled = !ui.busy) {
                    Text("Recusar")
                }
            }
        }
    }
    // The dialog sits outside the Column, keyed to the same confirmReject flag. Confirming clears
    // the flag before calling reject, so the dialog closes whatever reject does.
    if (confirmReject) ConfirmDialog(
        title = "Recusar o cadastro de ${reg.name}?",
        confirmLabel = "Recusar",
        onConfirm = { confirmReject = false; s.reject(reg) },
        onDismiss = { confirmReject = false },
        text = "Nada é criado nem alterado. Se o projeto mandar o cadastro de novo, " +
            "ele volta a aparecer aqui.",
    )
}

@Composable
private fun RegistrationFacts(vm: AdminViewModel, reg: Registration) {
    LabeledValue("Nome", reg.name)
    LabeledValue("Slug", reg.slug)
    LabeledValue("Domínio", reg.domain)
    LabeledValue("E-mail da caixa", reg.mailboxEmail)
    LabeledValue("Nome de resposta", reg.replyName)
    LabeledValue("Versão do kit", reg.kitVersion)
    LabeledValue(
        "Pedido",
        when {
            // Uses the same precedence as kindSuffix (restore, then update, then new account), so
            // the detail text matches the list label.
            reg.isRestore -> "projeto removido (ainda no prazo): ativar o reativa e grava as chaves do pedido"
            reg.isUpdate -> "atualização de um projeto ativo: ativar troca as chaves do conector e do WeS Mailer"
            reg.isNewAccount ->
                "conta a mais de um projeto ativo: ativar só cria esta caixa dentro dele"
            else -> "projeto novo"
        },
    )
    // A blank createdAt becomes null instead of being passed to formatDate.
    LabeledValue("Pedido em", reg.createdAt.takeIf { it.isNotBlank() }?.let { vm.formatDate(it) })
    LabeledValue("IP de origem", reg.sourceIp)
}

/** Activation by linking the account the suggestion already points to, without a password. */
@Composable
private fun LinkExistingAccount(reg: Registration, busy: Boolean, onLink: () -> Unit) {
    InfoText(
        "A caixa ${reg.mailboxEmail} já está no Inbox (conta ${reg.suggestion.accountId}): " +
            "ative vinculando essa conta, sem senha.",
    )
    // The link action takes no input; the account id comes from the suggestion, and the button is
    // blocked while busy.
    OutlinedButton(onClick = onLink, enabled = !busy) {
        Text(if (busy) "Aguarde…" else "Vincular conta existente")
    }
}

@Composable
private fun PasswordApproval(
    reg: Registration,
    busy: Boolean,
    onApprove: (String, RegistrationSuggestion) -> Unit,
) {
    // All three states are keyed on reg.id, so a typed password and mailbox edits are dropped when
    // another registration is opened. The edits start from the suggestion the server sent.
    var password by remember(reg.id) { mutableStateOf("") }
    var advanced by remember(reg.id) { mutableStateOf(false) }
    var edited by remember(reg.id) { mutableStateOf(reg.suggestion) }
    Field("Usuário IMAP de ${reg.mailboxEmail}", edited.username,
        { edited = edited.copy(username = it.trim()) })
    Field("Senha IMAP", password, { password = it }, password = true)
    InfoText("O login é testado antes de ativar; se for recusado, nada é ativado.")
    TextButton(onClick = { advanced = !advanced }) {
        FaIcon(if (advanced) FaGlyph.ChevronDown else FaGlyph.ChevronRight, null,
            Modifier.padding(end = 6.dp))
        Text("Opções avançadas")
    }
    // Advanced edits are written into edited, which lives here. Because of that, they persist when
    // the panel is collapsed and are still sent on activation.
    if (advanced) AdvancedMailbox(edited) { edited = it }
    // The password is sent exactly as typed, untrimmed, together with the possibly edited
    // suggestion.
    OutlinedButton(onClick = { onApprove(password, edited) }, enabled = !busy) {
        Text(if (busy) "Ativando…" else "Ativar")
    }
}

@Composable
private fun AdvancedMailbox(s: RegistrationSuggestion, onChange: (RegistrationSuggestion) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Field("Servidor IMAP", s.imapHost, { onChange(s.copy(imapHost = it.trim())) },
            Modifier.weight(1f))
        // Non-digits are stripped, so "99a3" becomes 993. An empty or Int-overflowing result gives
        // null from toIntOrNull, onChange is not called, and the field keeps showing the previous
        // port.
        Field("Porta", s.imapPort.toString(),
            { v -> v.filter(Char::isDigit).toIntOrNull()?.let { onChange(s.copy(imapPort = it)) } },
            Modifier.width(100.dp), false, false, null, false, true)
        CheckRow("TLS", s.imapTls, { onChange(s.copy(imapTls = it)) })
    }
    // The SMTP host is trimmed on each change, just like the IMAP host.
    Field("Servidor SMTP", s.smtpHost, { onChange(s.copy(smtpHost = it.trim())) })
}

@Composable
private fun ApprovedBox(reg: Registration, r: RegistrationApproved) {
    // The restored flag picks "reativado" over "ativado"; the rest of the message is the same
    // either way.
    ResultBanner(
        "Projeto ${reg.name} ${if (r.restored) "reativado" else "ativado"}. " +
            "A caixa ${reg.mailboxEmail} começa a sincronizar em até 1 minuto.",
        ok = true,
    )
    // Without a connector test result, only the success banner is shown.
    val c = r.connector ?: return
    // A failed connector test is shown as a tertiary-colored notice, not an error, because
    // activation has already succeeded.
    if (c.ok) InfoText("Teste do conector: ok.") else {
        Text(
            "Aviso: o teste do conector falhou. É normal antes do deploy do projeto com o kit; " +
                "depois do deploy, teste de novo no projeto (aba Projetos).",
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Connector output lines are shown whether the test passed or failed.
    if (c.lines.isNotEmpty()) MonoBlock(c.lines)
}

/**
 * Only n == 1 takes the singular form; 0 would read "0 cadastros pendentes", though
 * PendingRegistrations returns early on an empty list.
 */
internal fun pendingRegistrationsText(n: Int): String =
    if (n == 1) "1 cadastro pendente" else "$n cadastros pendentes"
