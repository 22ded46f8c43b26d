/*
 * Renders two confirmation dialogs driven by state held in vm.blocking: a pending block request
 * opens the sender-block dialog, and a pending list of report ids opens the spam-report dialog.
 * The block dialog builds a BlockInput from the chosen target (the address or its whole domain)
 * and the chosen scope option. It then fetches a preview for that input and uses it to disable
 * confirming a block that already exists, or to offer purging messages already received. Both
 * dialogs send their outcome back through vm.blocking, and Choice draws every radio and checkbox
 * row.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.BlockInput
import br.com.pritetec.inbox.api.BlockPreview
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph

/** Shows the block-sender dialog and the spam-report dialog while the view model asks for them. */
@Composable
fun BlockDialogs(vm: MainViewModel) {
    // Each dialog depends only on whether its own flow value is null, so both can be shown at the
    // same time.
    vm.blocking.block.collectAsState().value?.let { ask -> BlockDialog(vm, ask) }
    // Only the number of ids reaches the dialog, and the ids themselves stay in the view model.
    vm.blocking.report.collectAsState().value?.let { ids ->
        ReportDialog(vm, ids.size)
    }
}

/** Asks to confirm a spam report. For a single conversation it also offers to block the
 *  sender afterwards. */
@Composable
private fun ReportDialog(vm: MainViewModel, n: Int) {
    // Held with remember and no keys, so the choice starts as false each time the dialog enters
    // composition.
    var thenBlock by remember { mutableStateOf(false) }
    // A count of zero also counts as many, which gives the plural wording and hides the block
    // option.
    val many = n != 1
    val title = if (many) "Denunciar $n conversas como spam?" else "Denunciar spam?"
    val body = "As mensagens recebidas de fora vão, num relatório de abuso, ao provedor que as " +
        "enviou e às listas de bloqueio configuradas. As do próprio site e dos projetos " +
        "(formulário, assinatura, domínio do projeto) nunca são denunciadas: spam pelo " +
        "formulário se resolve no site. " +
        if (many) "As conversas vão para o Spam." else "A conversa vai para o Spam."
    // Dismissing always reports thenBlock as false, whatever the checkbox showed.
    ConfirmDialog(
        title = title,
        text = body,
        confirmLabel = "Denunciar",
        onConfirm = { vm.blocking.answerReport(true, thenBlock) },
        onDismiss = { vm.blocking.answerReport(false, false) },
        icon = FaGlyph.Shield,
    ) {
        if (!many) {
            Choice("Bloquear também o remetente (escolho como a seguir)",
                thenBlock, checkbox = true) { thenBlock = !thenBlock }
        }
    }
}

@Composable
private fun BlockDialog(vm: MainViewModel, ask: BlockAsk) {
    // substringAfterLast returns the whole string when there is no '@', so such a sender is used
    // as its own domain.
    val domain = ask.sender.substringAfterLast('@')
    var byDomain by remember { mutableStateOf(false) }
    var scopeIndex by remember { mutableIntStateOf(0) }
    var purge by remember { mutableStateOf(true) }
    var preview by remember { mutableStateOf<BlockPreview?>(null) }

    // coerceIn keeps the index inside the list; for example, index 3 with two options picks index
    // 1.
    val option = ask.options[scopeIndex.coerceIn(0, ask.options.lastIndex)]
    // Because BlockInput supports copy, it is a data class, so the effect below restarts only when
    // one of these fields actually changes.
    val input = BlockInput(
        scope = option.scope,
        kind = if (byDomain) "domain" else "address",
        value = if (byDomain) domain else ask.sender,
        projectId = option.projectId,
        accountId = option.accountId,
    )
    // Reloads the preview whenever the chosen block changes; a failed lookup leaves it empty.
    LaunchedEffect(input) {
        // Clearing first stops the previous input's result from showing while the new lookup runs.
        preview = null
        preview = runCatching { vm.blocking.preview(input) }.getOrNull()
    }

    // A missing preview counts as not existing, so confirm stays enabled while loading and after a
    // failed lookup.
    val exists = preview?.exists ?: false
    // purgeExisting is sent only when the checkbox is on and the preview counted at least one
    // message; for example, purge on with existing 0 sends false.
    ConfirmDialog(
        title = "Bloquear remetente",
        confirmLabel = "Bloquear",
        text = "Daqui em diante, o que chegar é apagado de vez do servidor de e-mail, sem passar " +
            "pela Lixeira nem pelo Spam. Dá para desfazer em Contas e projetos → Bloqueios.",
        icon = FaGlyph.Ban,
        destructive = true,
        confirmEnabled = !exists,
        onConfirm = {
            val doPurge = purge && (preview?.existing ?: 0) > 0
            vm.blocking.confirmBlock(input.copy(purgeExisting = doPurge))
        },
        onDismiss = vm.blocking::dismissBlock,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Heading("O quê")
            Choice("Só este endereço: ${ask.sender}", !byDomain) { byDomain = false }
            Choice("O domínio inteiro: @$domain (e os subdomínios)", byDomain) { byDomain = true }

            Heading("Onde")
            ask.options.forEachIndexed { i, opt ->
                Choice(opt.label, i == scopeIndex) { scopeIndex = i }
            }

            val existing = preview?.existing ?: 0
            // These branches exclude each other: an existing block hides the purge option, a
            // positive count offers it, a loaded preview with zero shows a note, and nothing is
            // shown while the preview loads.
            if (exists) {
                Note("Esse bloqueio já existe neste alcance.")
            } else if (existing > 0) {
                Choice(
                    "Apagar também as $existing mensagens que já estão no Inbox",
                    purge, checkbox = true,
                ) { purge = !purge }
            } else if (preview != null) {
                Note("Nenhuma mensagem dele no Inbox agora.")
            }
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold)
}

@Composable
private fun Note(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The row handles the click through toggleable or selectable, so the inner controls get null
 * handlers and the whole row is the single click target.
 */
@Composable
private fun Choice(label: String, selected: Boolean, checkbox: Boolean = false, onClick: () -> Unit) {
    val modifier = if (checkbox)
        // The new value passed by toggleable is ignored, and onClick flips the state itself.
        Modifier.toggleable(value = selected, role = Role.Checkbox, onValueChange = { onClick() })
    else
        Modifier.selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (checkbox) Checkbox(checked = selected, onCheckedChange = null)
        else RadioButton(selected = selected, onClick = null)
        Text(label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
    }
}
