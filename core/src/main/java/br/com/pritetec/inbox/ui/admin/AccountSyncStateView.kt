/*
 * Shows an account's sync state from its settings. States that AccountSyncStates.label maps to
 * null render nothing, most others render a single info line, and "auth_blocked" renders a box
 * with the failure details and a new-password field. Saving runs inside the form runner: it checks
 * the entry, patches the account with the new password through vm.repo, clears the field and then
 * calls vm.reloadAll.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AccountPatch
import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.data.AccountSyncStates
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/** Aviso do estado da conta. Quando o login ficou bloqueado, pede a senha nova na mesma caixa. */
@Composable
fun AccountSyncStateView(vm: AdminViewModel, s: AccountSettings) {
    // The early return comes before the state check, so a state without a label shows nothing,
    // even "auth_blocked".
    val label = AccountSyncStates.label(s.syncState) ?: return
    if (s.syncState == "auth_blocked") BlockedLoginBox(vm, s)
    else InfoText("Estado: $label")
}

@Composable
private fun BlockedLoginBox(vm: AdminViewModel, s: AccountSettings) {
    val runner = rememberFormRunner()
    // Keyed on s, so a new settings object resets the typed password to empty.
    var pass by remember(s) { mutableStateOf("") }

    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Login bloqueado", color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.SemiBold)
            // When authBlockedAt is null, null is passed instead of a formatted date.
            val detail = AccountSyncStates.blockedText(s.authFailures, s.authBlockedAt?.let { vm.formatDate(it) })
            Text(detail, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)

            Field("Nova senha de ${s.email}", pass, { pass = it }, password = true)
            OutlinedButton(
                enabled = !runner.busy,
                onClick = {
                    runner.run {
                        // A blank entry stops the block here, so no patch is sent.
                        require(pass.isNotBlank()) { "Informe a nova senha." }
                        vm.repo.patchAccount(s.id, AccountPatch(password = pass))
                        // Reached only if the patch did not throw, so a failed save keeps the
                        // typed password for a retry.
                        pass = ""
                        vm.reloadAll()
                    }
                },
            ) { Text(if (runner.busy) "Testando o login…" else "Salvar senha e desbloquear") }
            // Appears below the button after a failed run.
            runner.error?.let { ErrorText(it) }
        }
    }
}
