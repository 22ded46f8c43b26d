/*
 * Shows a confirmation dialog whenever the view model holds a tab pending close, and reports the
 * user's pick back through answerClose. The message wording depends on whether the composer
 * reports a failed send, and dismissing the dialog counts as Keep.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.OpenModals
import br.com.pritetec.inbox.ui.components.appDialogProperties
import br.com.pritetec.inbox.ui.composer.ComposerViewModel

/** Confirmação ao fechar uma aba com conteúdo não enviado. */
@Composable
fun CloseDraftDialog(vm: MainViewModel) {
    // Renders nothing while closingTab is null; collecting it as state recomposes the dialog
    // whenever the view model changes that value.
    val comp = vm.closingTab.collectAsState().value ?: return
    OpenModals.Track()
    // Read once per composition to choose between the two message texts below.
    val failed = comp.sendFailed()
    AlertDialog(
        onDismissRequest = { vm.answerClose(CloseChoice.Keep) },
        title = { Text("Fechar \"${comp.tabTitle()}\"?") },
        text = {
            Text(
                if (failed) "O envio deste e-mail falhou. Salvar como rascunho para corrigir e enviar depois, ou descartar?"
                else "Há texto escrito neste e-mail. Salvar como rascunho para continuar depois, ou descartar?",
            )
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Sends the same choice as onDismissRequest, so tapping outside the dialog equals
                // pressing this button.
                TextButton(onClick = { vm.answerClose(CloseChoice.Keep) }) { Text("Continuar editando") }
                TextButton(onClick = { vm.answerClose(CloseChoice.Discard) }) { Text("Descartar") }
                TextButton(onClick = { vm.answerClose(CloseChoice.Save) }) { Text("Salvar rascunho") }
            }
        },
        properties = appDialogProperties(),
    )
}
