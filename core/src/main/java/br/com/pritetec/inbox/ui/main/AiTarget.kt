package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.AiDraftTarget
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.SelectField

/**
 * Escolha do que a IA responde: qual mensagem (se a conversa tiver mais de uma) e com ou sem
 * histórico.
 */
@Composable
fun AiTargetChoice(
    vm: MainViewModel,
    threadId: Long,
    target: AiDraftTarget,
    onChange: (AiDraftTarget) -> Unit,
) {
    // If the reader holds another thread's detail or none, the list is empty, so only the history
    // chips render.
    val reader by vm.reader.collectAsState()
    // Só as mensagens da conversa aberta.
    val messages = reader.detail?.takeIf { it.thread.id == threadId }?.messages.orEmpty()
    // Apenas mensagens recebidas podem ser o alvo escolhido.
    val incoming = messages.filter { it.direction == "in" }

    // Seletor só quando há mais de uma mensagem recebida: com uma o padrão é o último.
    if (incoming.size > 1) {
        // Falls back to the latest incoming message when messageId is null or matches no incoming
        // message here, such as an outgoing message or one from another thread. The selector never
        // shows an empty value.
        val selected = incoming.firstOrNull { it.id == target.messageId } ?: incoming.last()
        SelectField(
            label = "Responder a",
            value = label(vm, selected, selected == incoming.last()),
        ) { close ->
            // Mais recente primeiro.
            incoming.reversed().forEach { m ->
                CompactMenuItem(
                    text = { Text(label(vm, m, m == incoming.last())) },
                    leadingIcon = {
                        if (m == selected) FaIcon(FaGlyph.Check, "Escolhido")
                    },
                    onClick = {
                        // null = o último, sem fixar um alvo.
                        val id = if (m == incoming.last()) null else m.id
                        onChange(target.copy(messageId = id))
                        close()
                    },
                )
            }
        }
    }

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        FilterChip(
            selected = target.withHistory,
            onClick = { onChange(target.copy(withHistory = true)) },
            label = { Text("Com histórico") },
        )
        // The two chips form one exclusive choice on withHistory, so exactly one is always
        // selected. Tapping the selected chip resends the same value.
        FilterChip(
            selected = !target.withHistory,
            onClick = { onChange(target.copy(withHistory = false)) },
            label = { Text("Só esta") },
        )
    }
}

/**
 * The sender falls back from a non-blank name, to the address, to "?".
 */
private fun label(vm: MainViewModel, m: Message, isLast: Boolean): String {
    val who = m.from?.name?.takeIf { it.isNotBlank() } ?: m.from?.address ?: "?"
    val date = vm.platform.formatDateTime(m.date, true)
    return "$who · $date" + if (isLast) " (o último)" else ""
}
