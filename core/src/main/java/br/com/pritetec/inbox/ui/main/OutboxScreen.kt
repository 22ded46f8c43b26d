/*
 * Builds the outbox tool screen: it reads the send queue, splits its rows into pending and recent
 * sections with OutboxSections.split, and shows agent sends, pending rows with their failure
 * commands, recent sends and saved drafts. The queue's version flow is the shared state that
 * drives it. Every list here is recomputed in a remember keyed on that version, so a queue change
 * reloads the sections and drafts together. Row commands that lead elsewhere, such as opening a
 * thread, editing a failed send or reviewing a draft, also call onClose to shut the Outbox tool.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.api.apiJson
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.db.Local_outbox
import br.com.pritetec.inbox.send.OutboxSection
import br.com.pritetec.inbox.send.OutboxSections
import br.com.pritetec.inbox.ui.components.AdaptiveHeader
import br.com.pritetec.inbox.ui.components.Chip
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.DeliveryChip
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ToolScreen

import kotlin.time.Instant

/** Texto da ferramenta Saída ([ToolKind.Outbox]). */
const val OUTBOX_TITLE = "Saída e envios recentes"

/** Assunto de uma linha da outbox, lido do payload. */
private fun subjectOf(row: Local_outbox): String {
    // The subject is read by decoding payload_json as an OutboxRequest. Any throwable during
    // decoding yields an empty subject, so a row with a bad payload still renders.
    val subject = try {
        apiJson.decodeFromString(OutboxRequest.serializer(), row.payload_json).subject
    } catch (e: Throwable) {
        ""
    }
    // A blank subject, whether empty, whitespace like "  " or the result of a failed decode,
    // becomes the placeholder "(sem assunto)".
    return subject.ifBlank { "(sem assunto)" }
}

/**
 * Saída: envios do agente, o que aguarda ou falhou, os enviados recentes e os rascunhos.
 */
@Composable
fun OutboxScreen(vm: MainViewModel) {
    // Collecting the version recomposes the screen whenever the queue publishes a new value, and
    // that value then keys the remembered lists below.
    val version by vm.app.queue.version.collectAsState()
    // The split runs only when version changes, not on every recomposition. now is read only at
    // that moment, so whatever split does with the time is not refreshed by the clock advancing
    // alone.
    val parts = remember(version) {
        OutboxSections.split(
            items = vm.app.queue.outboxItems(),
            now = vm.app.now(),
            stageOf = { vm.app.queue.badge(it).stage },
            updatedAt = { it.updated_at }
        )
    }
    // Remembered per vm, so every row gets the same close lambda across recompositions.
    val onClose: () -> Unit = remember(vm) { { vm.tools.close(ToolKind.Outbox) } }
    ToolScreen(OUTBOX_TITLE, FaGlyph.InboxOut) {
        // The version is passed on so the agent section reloads along with the queue.
        AgentSendsPart(vm, version = version)

        Text(
            "Aguardando ou com problema",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // orEmpty covers a section missing from the map split returns, for example when nothing is
        // pending.
        val pending = parts[OutboxSection.Pending].orEmpty()
        if (pending.isEmpty()) InfoText("Nenhum envio pendente.")
        pending.forEach { row -> PendingRow(vm, row, onClose) }

        HorizontalDivider()
        Text(
            "Enviados recentemente",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
        // The hint text tells the user how to reach the badge detail: long press on Android, mouse
        // hover on other platforms.
        val how = if (currentPlatform() == Platform.Android) {
            "Toque e segure o selo"
        } else {
            "Passe o mouse no selo"
        }
        InfoText("Últimos 7 dias, até 30 envios. $how para ver o detalhe.")
        // Recent rows have no empty-state text; the section shows only its heading and hint when
        // the list is empty.
        parts[OutboxSection.Recent].orEmpty().forEach { row -> RecentRow(vm, row, onClose) }

        DraftsPart(vm, version = version, onClose = onClose)
    }
}

/**
 * Uma linha larga do que aguarda: assunto e a entrega embaixo (selo curto + a explicação).
 */
@Composable
private fun PendingRow(vm: MainViewModel, row: Local_outbox, onClose: () -> Unit) {
    // The badge drives the colours. isError picks the error container pair, and any other state
    // uses the tertiary container pair.
    val badge = vm.app.queue.badge(row)
    val scheme = MaterialTheme.colorScheme
    Surface(
        shape = MaterialTheme.shapes.small,
        color = if (badge.isError) scheme.errorContainer else scheme.tertiaryContainer,
        contentColor = if (badge.isError) scheme.onErrorContainer else scheme.onTertiaryContainer,
    ) {
        AdaptiveHeader(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            spacing = 0.dp,
            {},
            title = {
                Text(
                    subjectOf(row),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DeliveryChip(badge)
                    Text(badge.tip, style = MaterialTheme.typography.bodySmall)
                }
            },
            actions = {
                if (row.status == "failed") FailedActions(vm, row, onClose)
                OpenThreadButton(vm, row, onClose)
            },
        )
    }
}

/**
 * Os comandos de um falho: tentar de novo, editar e reenviar, ou descartar — e descartar
 * pede confirmação ([FailedSends.edit], [FailedSends.discard]).
 */
@Composable
private fun FailedActions(vm: MainViewModel, row: Local_outbox, onClose: () -> Unit) {
    // Keyed on client_uuid, so the dialog flag belongs to this send and resets if a different row
    // is composed in this slot.
    var confirmDiscard by remember(row.client_uuid) { mutableStateOf(false) }
    FailedRetryButton(vm, row)
    // edit returns a Boolean, and the tool closes only when it returns true; otherwise the user
    // stays on this screen.
    TextButton(onClick = { if (FailedSends.edit(vm, row)) onClose() }) {
        Text("Editar e reenviar")
    }
    TextButton(onClick = { confirmDiscard = true }) { Text("Descartar") }
    if (confirmDiscard) {
        ConfirmDialog(
            title = "Descartar este envio?",
            confirmLabel = "Descartar",
            onConfirm = {
                confirmDiscard = false
                FailedSends.discard(vm, row)
            },
            onDismiss = { confirmDiscard = false },
            text = "O texto e os anexos deste envio saem deste aparelho. Não dá para desfazer.",
            destructive = true,
        )
    }
}

/** Uma linha dos enviados recentes: assunto (corta com reticências), selo de entrega e horário. */
@Composable
private fun RecentRow(vm: MainViewModel, row: Local_outbox, onClose: () -> Unit) {
    val badge = vm.app.queue.badge(row)
    AdaptiveHeader(
        modifier = Modifier.fillMaxWidth(),
        spacing = 8.dp,
        {},
        title = {
            Text(
                subjectOf(row),
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        actions = {
            DeliveryChip(badge)
            Text(
                vm.platform.formatDateTime(
                    Instant.fromEpochMilliseconds(row.updated_at).toString(), true
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            OpenThreadButton(vm, row, onClose)
        },
    )
}

/** "Abrir conversa": só se o envio já tem conversa. */
@Composable
private fun OpenThreadButton(vm: MainViewModel, row: Local_outbox, onClose: () -> Unit) {
    // A row with a null thread_id renders no button at all.
    row.thread_id?.let { tid ->
        TextButton(onClick = {
            vm.openThread(tid)
            onClose()
        }) { Text("Abrir conversa") }
    }
}

/** Os rascunhos salvos, cada um com o botão de revisar. */
@Composable
private fun DraftsPart(vm: MainViewModel, version: Any, onClose: () -> Unit) {
    // Drafts are read again only when the queue version changes, on the same key as the sections
    // above.
    val drafts = remember(version) { vm.app.drafts.all() }
    // With no drafts the whole section is skipped, divider and heading included.
    if (drafts.isEmpty()) return
    HorizontalDivider()
    Text(
        "Rascunhos",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
    )
    drafts.forEach { d ->
        AdaptiveHeader(
            modifier = Modifier.fillMaxWidth(),
            spacing = 0.dp,
            {},
            title = {
                Text(
                    d.payload.subject.ifBlank { "(sem assunto)" },
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            actions = {
                d.payload.agent?.let { Chip("Rascunho do agente $it") }
                TextButton(onClick = {
                    vm.openDraft(d)
                    onClose()
                }) { Text("Revisar e enviar") }
            },
        )
    }
}
