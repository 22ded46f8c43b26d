/*
 * Shows the agent connections screen: a card with connection instructions built around the MCP
 * connector address, then one card per connected agent. The agent list is loaded in a
 * LaunchedEffect keyed on a local reload counter and a live-reload key. Each agent card gets a
 * `changed` callback that bumps that counter, so a pause, edit or revoke is followed by a fresh
 * load. Each card keeps its own form runner for busy and error state, and a single nullable dialog
 * key, so at most one of its dialogs is open at a time.
 */
package br.com.pritetec.inbox.ui.agents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.AgentConnection
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.agents
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.ui.PlatformActions
import br.com.pritetec.inbox.ui.admin.liveReloadKey
import br.com.pritetec.inbox.ui.components.AdaptiveHeader
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.Chip
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/**
 * Only this status marks the connector as missing on the server; any other API failure just leaves
 * the list empty.
 */
private const val NOT_FOUND = 404
/**
 * Values for the card's `dialog` state; `null` means no dialog is shown.
 */
private const val DIALOG_EDIT = "edit"
private const val DIALOG_HISTORY = "history"
private const val DIALOG_REVOKE = "revoke"

/** Endereço do conector: o mesmo host da API sem o sufixo `/v1`, em `/mcp`. */
internal fun mcpUrl(apiBase: String): String =
    apiBase.trimEnd('/').removeSuffix("/v1") + "/mcp"

/** Tag de teste do cartão de um agente. */
internal fun agentTag(id: Long): String = "agent-$id"

/** Lista "Agentes conectados": status, escopos, pausar/desconectar e as instruções de conexão. */
@Composable
internal fun AgentsSection(app: AppController, platform: PlatformActions) {
    // Holds the busy and error state of the load; its error is shown at the top of the list card.
    val runner = rememberFormRunner()
    // `null` means not loaded yet or the last load failed, and the header meta is then omitted; an
    // empty list means loaded with no agents.
    var list by remember { mutableStateOf<List<AgentConnection>?>(null) }
    var unavailable by remember { mutableStateOf(false) }
    // Incremented by any card after a successful change; as an effect key, each increment starts a
    // new load.
    var reload by remember { mutableIntStateOf(0) }
    // A second effect key, so a change in this value also reloads the list.
    val live = liveReloadKey(app, "agents")

    LaunchedEffect(reload, live) {
        runner.run {
            try {
                // `list` is assigned only if `agents()` returns; on an exception the catch below
                // sets it.
                list = kotlinx.coroutines.coroutineScope { app.api.agents() }
                unavailable = false
            } catch (e: ApiException) {
                // Any ApiException clears the list, so a stale list is never shown after a failed
                // refresh. Only a 404 sets `unavailable`; other statuses leave it false.
                list = null
                // 404 = o servidor ainda não tem o conector de agentes deployado
                unavailable = e.status == NOT_FOUND
            }
        }
    }

    // As instruções ficam sempre visíveis.
    HowToConnect(app)

    // Meta shows the count: `null` list gives no meta, an empty list gives "Nenhum ainda", three
    // agents give "3".
    SectionCard(
        title = "Agentes conectados",
        icon = FaGlyph.Robot,
        meta = list?.let { if (it.isEmpty()) "Nenhum ainda" else "${it.size}" },
        help = {
            InfoText("Cada agente só faz o que você autorizou ao conectar.")
        },
    ) {
        // Shown only after a 404; the list is then `null`, so no cards follow.
        if (unavailable) {
            InfoText(
                "O servidor ainda não tem o conector de agentes: atualize o servidor.",
            )
        }
        // A `null` list renders no cards, the same as an empty one.
        runner.error?.let { ResultBanner(it, false) }
        (list ?: emptyList()).forEach { a ->
            AgentCard(app, platform, a) { reload++ }
        }
    }
}

@Composable
private fun HowToConnect(app: AppController) {
    val url = mcpUrl(app.session.apiBase)
    // Read during composition so the copy button's click handler can use it.
    val clipboard = LocalClipboardManager.current
    SectionCard(
        title = "Conectar o seu agente de IA",
        icon = FaGlyph.Link,
        meta = "O agente usa a sua assinatura do Claude ou do ChatGPT; nenhuma chave de IA dos projetos",
    ) {
        // The copy action puts the same `url` string that is displayed on the clipboard, then
        // shows a notice.
        AdaptiveHeader(
            gap = 8.dp,
            title = { Text("Endereço do conector") },
            body = {
                Text(
                    url,
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Monospace,
                )
            },
            actions = {
                OutlinedButton(onClick = {
                    clipboard.setText(AnnotatedString(url))
                    app.notify("Endereço do conector copiado.")
                }) { Text("Copiar") }
            },
        )
        // Instruções por plataforma.
        InfoText(
            "Claude (claude.ai ou Claude Desktop): Configurações → Conectores → " +
                "Adicionar conector personalizado → cole o endereço.",
        )
        // The live address is embedded in the command, so it can be pasted as it stands.
        InfoText(
            "Claude Code: claude mcp add --transport http wes-inbox $url",
        )
        InfoText(
            "ChatGPT: Configurações → Apps → Avançado → Modo desenvolvedor → " +
                "Criar app → cole o endereço, autenticação OAuth.",
        )
        InfoText(
            "Ao conectar, abre uma página do WeS Inbox: entre com o seu login e escolha " +
                "o que o agente pode fazer. Dá para pausar, reduzir as permissões ou " +
                "desconectar aqui a qualquer momento.",
        )
    }
}

@Composable
private fun AgentCard(app: AppController, platform: PlatformActions, a: AgentConnection, changed: () -> Unit) {
    val runner = rememberFormRunner()
    // One key for all three dialogs, so opening one replaces any other.
    var dialog by remember { mutableStateOf<String?>(null) }

    // The test tag comes from the agent id, e.g. id 42 gives "agent-42".
    SectionCard(
        title = a.name,
        icon = if (a.paused) FaGlyph.CirclePause else FaGlyph.Robot,
        meta = agentSubtitle(platform, a),
        modifier = Modifier.testTag(agentTag(a.id)),
        nested = true,
    ) {
        // The banner and the icon both come from `a.paused`, so they match the state from the last
        // load.
        if (a.paused) {
            ResultBanner(
                "Pausado: o agente não consegue fazer nada até você retomar.",
                false,
            )
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Chips follow the order from `AgentScopes.ordered`, not the order in `a.scopes`, and
            // each shows its label.
            AgentScopes.ordered(a.scopes).forEach {
                Chip(AgentScopes.label(it))
            }
        }
        // Só agentes com permissão de envio mostram o modo de envio.
        if (a.scopes.contains("inbox.send")) {
            // The send-mode text is built from the whole agent, not only its scopes.
            InfoText(AgentScopes.sendModeText(a))
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sends the opposite of the paused flag this card was composed with. `changed()` runs
            // only if `togglePaused` returns, and the new state shows only after the reload.
            OutlinedButton(
                onClick = { runner.run { togglePaused(app, a, changed) } },
                enabled = !runner.busy,
            ) { Text(if (a.paused) "Retomar" else "Pausar") }
            // These buttons only set the dialog key; the dialog is composed after the card, in the
            // `when` below.
            TextButton(onClick = { dialog = DIALOG_EDIT }) { Text("Ajustar") }
            TextButton(onClick = { dialog = DIALOG_HISTORY }) { Text("Histórico") }
            TextButton(onClick = { dialog = DIALOG_REVOKE }) { Text("Desconectar") }
        }
        // Errors from the pause toggle show here, below the buttons.
        runner.error?.let { ResultBanner(it, false) }
    }

    // Revoke and edit call `changed()` only when their callback reports `true`, so a cancel does
    // not reload; history just closes.
    when (dialog) {
        DIALOG_REVOKE -> RevokeDialog(app, a) { done ->
            dialog = null
            if (done) changed()
        }
        DIALOG_EDIT -> AgentEditDialog(app, a) { saved ->
            dialog = null
            if (saved) changed()
        }
        DIALOG_HISTORY -> AgentHistoryDialog(app, platform, a) { dialog = null }
        else -> Unit
    }
}

/**
 * Blank or missing parts are dropped before joining. Example: name "Bot", clientName "Bot",
 * redirectHost "claude.ai", a set createdAt and no lastUsedAt give "claude.ai · conectado em
 * <date> · ainda não usado".
 */
private fun agentSubtitle(platform: PlatformActions, a: AgentConnection): String =
    listOfNotNull(
        a.clientName?.takeIf { it.isNotBlank() && it != a.name },
        a.redirectHost,
        "conectado em ${platform.formatDateTime(a.createdAt, true)}".takeIf { a.createdAt.isNotBlank() },
        a.lastUsedAt?.let { "último uso ${platform.formatDateTime(it, true)}" } ?: "ainda não usado",
    ).joinToString(" · ")

@Composable
private fun RevokeDialog(app: AppController, a: AgentConnection, onClose: (Boolean) -> Unit) {
    // This runner belongs to the dialog: while it is busy the confirm button is disabled and its
    // label becomes "Desconectando…".
    val runner = rememberFormRunner()
    ConfirmDialog(
        title = "Desconectar “${a.name}”?",
        confirmLabel = if (runner.busy) "Desconectando…" else "Desconectar",
        text = "O agente perde o acesso na hora. Para usar de novo, é preciso conectar e " +
            "autorizar outra vez.",
        destructive = true,
        confirmEnabled = !runner.busy,
        onConfirm = {
            runner.run {
                // Receives `onClose`, so closing the dialog and any reload go through this call.
                revokeAndClose(app, a, onClose)
            }
        },
        onDismiss = { onClose(false) },
    ) {
        // Errors from the revoke run show inside the dialog body.
        runner.error?.let { ResultBanner(it, false) }
    }
}
