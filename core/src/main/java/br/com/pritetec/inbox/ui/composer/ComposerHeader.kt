/*
 * Renders the compact header of the message composer: a From row for picking the sending account,
 * To/Cc/Bcc rows with contact suggestions, and a Subject field. ComposerHeader reads everything
 * from ComposerState and sends every edit back through ComposerViewModel setters, so the header
 * holds almost no state of its own. The exception is one local address slot, which any recipient
 * row can fill and which drives a single AddContactDialog. FromLine collects the account and
 * project lists from vm.app. Every row is laid out by HeaderLine: a 72dp label, the row's content
 * and a divider below.
 */
package br.com.pritetec.inbox.ui.composer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.ContactSuggestion
import br.com.pritetec.inbox.api.lookFor
import br.com.pritetec.inbox.api.suggestContacts
import br.com.pritetec.inbox.data.can
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.Avatar
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.contacts.AddContactDialog

/**
 * Cabeçalho do Compositor: linha De (conta), linhas Para/Cc/Cco com sugestão de contatos ao digitar
 * e o assunto — tudo num bloco compacto.
 * [ComposerState.showCc] mostra/oculta Cc/Cco.
 */
@Composable
fun ComposerHeader(vm: ComposerViewModel, s: ComposerState) {
    // Endereço escolhido numa sugestão para virar contato; enquanto definido, abre o AddContactDialog.
    var adding by remember { mutableStateOf<Address?>(null) }
    // Remembered with vm and s as keys, so a new lambda is built when either changes and each
    // query uses the current s.accountId to scope suggestions to the selected account.
    val suggest: suspend (String) -> List<ContactSuggestion> = remember(vm, s) {
        { q -> vm.app.api.suggestContacts(q, s.accountId) }
    }
    // Shared by all recipient rows, and only one address is held at a time, so a later pick
    // replaces an earlier one and still opens just one dialog.
    val add: (Address) -> Unit = { adding = it }

    FromLine(vm, s)
    RecipientLine("Para", s.to, vm::setTo, suggest, add, placeholder = "Digite o nome ou o e-mail")
    // When showCc is false, the Cc and Bcc rows leave composition, but nothing here clears s.cc or
    // s.bcc.
    if (s.showCc) {
        RecipientLine("Cc", s.cc, vm::setCc, suggest, add)
        RecipientLine("Cco", s.bcc, vm::setBcc, suggest, add)
    }
    // No placeholder is passed, so the Subject field never shows overlay text.
    HeaderField("Assunto", s.subject, vm::setSubject)

    // The dismiss callback resets adding to null, which removes the dialog from composition.
    adding?.let { addr ->
        AddContactDialog(vm.app, addr, s.accountId) { adding = null }
    }
}

@Composable
private fun RecipientLine(
    label: String, value: String, onChange: (String) -> Unit,
    suggest: suspend (String) -> List<ContactSuggestion>, onAdd: (Address) -> Unit,
    placeholder: String? = null,
) {
    // weight(1f) gives the field all the row width left after the fixed 72dp label.
    HeaderLine(label) {
        Box(Modifier.weight(1f)) {
            RecipientField(label, value, onChange, suggest, onAdd, placeholder)
        }
    }
}

/** Linha "De": menu de seleção entre as contas com permissão de responder + atalho Cc/Cco.
 *  Numa resposta (com threadId), a conta fica travada. */
@Composable
private fun FromLine(vm: ComposerViewModel, s: ComposerState) {
    // collectAsState makes the row recompose whenever the account or project flows emit.
    val accounts by vm.app.accounts.collectAsState()
    val projects by vm.app.inbox.projects.collectAsState()
    var open by remember { mutableStateOf(false) }
    HeaderLine("De") {
        Box(Modifier.weight(1f)) {
            // current is null when s.accountId matches no loaded account, for example before one
            // is chosen; the row then shows no avatar and the "Escolha a conta" prompt.
            val current = accounts.firstOrNull { it.id == s.accountId }
            Row(
                Modifier
                    .clickable(enabled = s.threadId == null) { open = true }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                current?.let { Avatar(projects.lookFor(it), scale = 1.5f) }
                Text(current?.let(::accountLabel) ?: "Escolha a conta", style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            AppMenu(open, { open = false }) {
                // Only accounts whose project grants "reply" are listed. The account already shown
                // is displayed even if it would fail this filter. Choosing an account calls
                // setAccount and closes the menu.
                accounts.filter { vm.app.can(it.projectId, "reply") }.forEach { acc ->
                    CompactMenuItem(
                        text = { Text(accountLabel(acc)) },
                        onClick = { vm.setAccount(acc.id); open = false },
                        leadingIcon = { Avatar(projects.lookFor(acc), scale = 1.5f) },
                    )
                }
            }
        }
        // toggleCc flips showCc, and the button text follows the current value.
        TextButton(onClick = vm::toggleCc) {
            Text(if (s.showCc) "Ocultar Cc/Cco" else "Cc/Cco", style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * If displayName is set, the result is "displayName <email>"; otherwise it is the bare email.
 */
private fun accountLabel(a: Account): String = a.displayName?.let { "$it <${a.email}>" } ?: a.email

/** Linha compacta reutilizável: rótulo fixo + conteúdo + filete inferior. */
@Composable
private fun HeaderLine(label: String, content: @Composable RowScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // The 40dp minimum height keeps the rows uniform even when their content is shorter.
        Row(Modifier.heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.width(72.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            content()
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

@Composable
private fun HeaderField(label: String, value: String, onChange: (String) -> Unit, placeholder: String? = null) {
    HeaderLine(label) {
        // placeholder sobreposto (não é hint do textfield) — some assim que o usuário digita.
        Box(Modifier.weight(1f).padding(vertical = 10.dp)) {
            // The Text comes before the field in the Box, so it draws underneath it. It appears
            // only while value is empty and a placeholder was given.
            if (value.isEmpty() && placeholder != null) {
                Text(
                    placeholder,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            BasicTextField(
                value = value, onValueChange = onChange, singleLine = true,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
            )
        }
    }
}
