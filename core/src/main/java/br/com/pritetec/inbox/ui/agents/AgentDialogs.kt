/*
 * Compose dialogs for one agent connection: an editor for its name, scopes and send mode with
 * delay, and a read-only, paged view of its action history. Each dialog runs its work through the
 * form runner from rememberFormRunner. The runner's busy flag drives button labels and enabled
 * state, and its error feeds a ResultBanner. The editor hands its raw MutableState holders to
 * saveAgentEdit. The history dialog hands its item and cursor holders to loadAgentHistory, which
 * fills them.
 */
package br.com.pritetec.inbox.ui.agents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.AgentAction
import br.com.pritetec.inbox.api.AgentConnection
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.ui.PlatformActions
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.rememberFormRunner

internal const val MAX_DELAY = 60

/** Editar permissões/atraso de uma conexão de agente. */
@Composable
fun AgentEditDialog(app: AppController, a: AgentConnection, onClose: (Boolean) -> Unit) {
    // While busy, the confirm button reads "Salvando…" and is disabled, and any error from
    // saveAgentEdit shows at the bottom of the form.
    val runner = rememberFormRunner()
    // Estados inteiros (não delegados): saveAgentEdit lê e grava os MutableState.
    val nameState = remember { mutableStateOf(a.name) }
    var name by nameState
    val scopesState = remember { mutableStateOf(a.scopes.toSet()) }
    var scopes by scopesState
    // Only the exact value "direct" starts in direct mode; any other sendMode starts in delayed
    // mode.
    val directState = remember { mutableStateOf(a.sendMode == "direct") }
    var direct by directState
    // The delay is kept as text so the field can be briefly empty or partial; a value of 15 starts
    // as "15".
    val delayState = remember { mutableStateOf(a.sendDelayMin.toString()) }
    var delay by delayState

    ConfirmDialog(
        "Permissões de “${a.name}”", if (runner.busy) "Salvando…" else "Salvar",
        onConfirm = { runner.run { saveAgentEdit(app, a, delayState, nameState, scopesState, directState, onClose) } },
        onDismiss = { onClose(false) }, confirmEnabled = !runner.busy && name.isNotBlank(),
        icon = FaGlyph.Key,
    ) {
        Column(
            modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Field("Nome da conexão", name, { name = it })
            InfoText("Desmarque o que o agente não deve mais fazer. Para liberar algo novo, conecte o agente de novo.")
            // Rows come only from the connection's existing scopes, in the order
            // AgentScopes.ordered gives, so the user can only remove scopes. Only the inbox.read
            // row gets false as the last CheckRow argument.
            AgentScopes.ordered(a.scopes).forEach { sc ->
                CheckRow(AgentScopes.label(sc), sc in scopes, { on -> scopes = if (on) scopes + sc else scopes - sc }, sc != "inbox.read")
            }
            // Unchecking inbox.send hides these options but keeps the direct and delay values in
            // state.
            if ("inbox.send" in scopes) {
                InfoText("Envio:")
                // Each send-mode row only acts when checked, so the pair behaves like radio
                // buttons and one mode always stays selected.
                CheckRow("Com espera na Saída (dá para cancelar)", !direct, { if (it) direct = false })
                if (!direct) {
                    // Input keeps digits and caps them at three characters, so "7a12" becomes
                    // "712". An empty string is allowed, and there is no upper bound here.
                    Field("Minutos de espera", delay, { delay = it.filter(Char::isDigit).take(3) })
                }
                CheckRow("Direto (sai na hora)", direct, { if (it) direct = true })
            }
            runner.error?.let { ResultBanner(it, false) }
        }
    }
}

/** Histórico de ações do agente. Read-only; paginado. */
@Composable
fun AgentHistoryDialog(app: AppController, platform: PlatformActions, a: AgentConnection, onClose: () -> Unit) {
    val runner = rememberFormRunner()
    val itemsState = remember { mutableStateOf(emptyList<AgentAction>()) }
    val items by itemsState
    val cursorState = remember { mutableStateOf<Long?>(null) }
    val cursor by cursorState

    // A null cursor clears the list first and fetches from the start. A non-null cursor leaves
    // current items in place for loadAgentHistory.
    val load: (Long?) -> Unit = { before ->
        runner.run {
            if (before == null) itemsState.value = emptyList()
            loadAgentHistory(app, a, before, itemsState, cursorState)
        }
    }
    // Keyed on the connection id, so the first page reloads if a different connection is shown.
    LaunchedEffect(a.id) { load(null) }

    ConfirmDialog(
        title = "Histórico de “${a.name}”", confirmLabel = "Fechar",
        icon = FaGlyph.ClockRotateLeft,
        onConfirm = onClose, onDismiss = onClose,
    ) {
        Column(
            modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The empty message waits until loading finishes, so it doesn't flash during the first
            // fetch.
            if (items.isEmpty() && !runner.busy) InfoText("Nada ainda.")
            items.forEach { HistoryRow(platform, it) }
            // "Mostrar mais" exists only while loadAgentHistory leaves a cursor set, and it passes
            // that cursor as the next "before" value.
            cursor?.let { c -> TextButton(onClick = { load(c) }, enabled = !runner.busy) { Text("Mostrar mais") } }
            runner.error?.let { ResultBanner(it, false) }
        }
    }
}

@Composable
private fun HistoryRow(platform: PlatformActions, it: AgentAction) {
    val colors = MaterialTheme.colorScheme
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(platform.formatDateTime(it.createdAt, true), color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Column(Modifier.weight(1f)) {
            Text(it.summary, style = MaterialTheme.typography.bodyMedium)
            // Only "denied" and "error" results get a second line. A null error text renders as
            // just "Falhou: ".
            when (it.result) {
                "denied" -> Text("Recusado: sem permissão", color = colors.error, style = MaterialTheme.typography.labelSmall)
                "error" -> Text("Falhou: ${it.error ?: ""}", color = colors.error, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
