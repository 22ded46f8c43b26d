/*
 * Shows the pending sends that carry an agent and lets the user open or cancel each one.
 * AgentSendsPart loads the list in a LaunchedEffect keyed on version and a local reload counter.
 * Each row gets a callback that bumps that counter, so a cancel triggers a fresh load. A failed
 * load gives an empty list, which hides the whole section.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.PendingSend
import br.com.pritetec.inbox.api.cancelSend
import br.com.pritetec.inbox.api.pendingSends
import br.com.pritetec.inbox.ui.components.AdaptiveHeader
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.rememberFormRunner

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Envios agendados pelos próprios agentes, com a opção de cancelar antes de saírem.
 * Mostra só os de agente. Recarrega ao mudar a versão.
 */
@Composable
fun AgentSendsPart(vm: MainViewModel, version: Any) {
    var items by remember { mutableStateOf<List<PendingSend>>(emptyList()) }
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(version, reload) {
        // ensureActive rethrows when this effect's own coroutine was cancelled, so a version or
        // reload change stops the old load. Any other cancellation or exception is treated as an
        // empty list.
        items = try {
            vm.app.api.pendingSends().filter { it.viaAgent != null }
        } catch (e: CancellationException) { currentCoroutineContext().ensureActive(); emptyList() } catch (e: Exception) { emptyList() }
    }
    // With no items, the heading, info text and divider are all skipped as well.
    if (items.isEmpty()) return
    Text("Envios de agentes aguardando", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    InfoText("Saem sozinhos na hora marcada. Cancelar tira da fila; o texto continua na conversa do agente.")
    // Keying by clientUuid keeps each row's runner state (busy, error) with its own send when the
    // list shrinks after a cancel.
    items.forEach { s -> key(s.clientUuid) { AgentSendRow(vm, s) { reload++ } } }
    HorizontalDivider()
}

@Composable
private fun AgentSendRow(vm: MainViewModel, s: PendingSend, changed: () -> Unit) {
    val runner = rememberFormRunner()
    AdaptiveHeader(Modifier.fillMaxWidth(), 0.dp, {}, {
        Text(s.subject.ifBlank { "(sem assunto)" }, style = MaterialTheme.typography.bodyMedium)
        // With no sendAfter, the time suffix is empty and the line ends after the recipients.
        val at = s.sendAfter?.let { " · sai ${vm.platform.formatDateTime(it, true)}" } ?: ""
        Text("Agente ${s.viaAgent?.name ?: ""} → ${s.to.joinToString(", ")}$at",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        runner.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
    }) {
        // The Open button is shown only when the send has a threadId.
        s.threadId?.let { tid -> TextButton(onClick = { vm.openThread(tid) }) { Text("Abrir") } }
        // changed() comes last in the block, so the list reloads only after cancelSend and notify
        // have returned.
        TextButton(onClick = { runner.run { vm.app.api.cancelSend(s.clientUuid); vm.app.notify("Envio cancelado."); changed() } },
            enabled = !runner.busy) { Text(if (runner.busy) "Cancelando…" else "Cancelar") }
    }
}
