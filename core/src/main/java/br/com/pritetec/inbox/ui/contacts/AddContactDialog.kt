/*
 * Shows a confirmation dialog that saves an e-mail address as a contact under one of several
 * storage options. The options are rebuilt from the current accounts and projects, while the
 * selected option, name and e-mail are held in Compose state. On confirm, the form runner calls
 * createContact, and either success or a 409 conflict closes the dialog through onClose with true
 * or false. Any other API error is rethrown to the runner, whose error, when set, is shown in a
 * failure banner.
 */
package br.com.pritetec.inbox.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.ContactInput
import br.com.pritetec.inbox.api.createContact
import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.rememberFormRunner

const val ADD_CONTACT_DIALOG_TAG = "add-contact"

/**
 * HTTP status compared against ApiException.status to detect an address that is already saved.
 */
private const val CONFLICT = 409

/**
 * Adds an address to the contacts. The chosen option decides the scope, project and account the
 * contact is saved under.
 */
@Composable
fun AddContactDialog(app: AppController, address: Address, accountId: Long?, onClose: (Boolean) -> Unit) {
    val accounts by app.accounts.collectAsState()
    val projects by app.inbox.projects.collectAsState()
    // Recomputed whenever accounts, projects or accountId change; the account is null when
    // accountId is null or matches none.
    val choices = remember(accounts, projects, accountId) {
        AgendaChoices.of(accounts.firstOrNull { it.id == accountId }, projects)
    }
    // Keyed on choices, so the selection falls back to the first option each time the list is
    // rebuilt.
    var choice by remember(choices) { mutableStateOf(choices.first()) }
    // Prefilled from the sender's display name, if any.
    var name by remember { mutableStateOf(address.name.orEmpty()) }
    var email by remember { mutableStateOf(address.address) }
    val runner = rememberFormRunner()

    ConfirmDialog(
        title = "Adicionar aos contatos",
        confirmLabel = if (runner.busy) "Salvando…" else "Adicionar",
        icon = FaGlyph.UserPlus,
        onConfirm = {
            runner.run {
                try {
                    // The e-mail is trimmed and a blank name is sent as null.
                    app.api.createContact(
                        ContactInput(
                            choice.scope,
                            email.trim(),
                            name.trim().ifBlank { null },
                            null,
                            choice.projectId,
                            choice.accountId,
                        ),
                    )
                    // Only the label text before " (" is shown, so a label like "Pessoal (conta)"
                    // reads as "Pessoal".
                    app.notify("${name.ifBlank { email }} salvo em ${choice.label.substringBefore(" (")}.")
                    onClose(true)
                } catch (error: ApiException) {
                    // A conflict means the address is already a contact: reported, not treated as a failure.
                    if (error.status == CONFLICT) {
                        app.notify("${email.trim()} já está nesses contatos.")
                        // Passing false tells the caller that no new contact was created.
                        onClose(false)
                    } else {
                        throw error
                    }
                }
            }
        },
        onDismiss = { onClose(false) },
        confirmEnabled = !runner.busy && email.isNotBlank(),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("Nome", name, { name = it })
            Field("E-mail", email, { email = it })
            InfoText("Guardar em:")
            for (option in choices) {
                CheckRow(
                    label = option.label,
                    checked = option == choice,
                    onChange = { if (it) choice = option },
                )
            }
            runner.error?.let { ResultBanner(it, success = false) }
        }
    }
}
