package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.api.AgendaContact
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.contacts
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Pause between the last keystroke and the query firing. */
private const val DEBOUNCE_MS = 300L

/** Number of rows fetched for a preview. */
private const val PREVIEW = 8

/**
 * App actions matching the typed text. Clicking a row closes the panel and runs the action.
 */
@Composable
fun SystemResults(vm: MainViewModel, s: SearchState) {
    val scope = rememberCoroutineScope()
    val nav = remember(vm) { AppNavigator(vm) }
    // keyed on `accounts` too, so the list refreshes when the accounts change
    val actions = remember(s.text, vm.app.accounts.value) {
        SystemSearch.find(SystemSearch.actions(vm), s.text)
    }
    // Actions are re-registered on every composition in row order, so the highlighted index runs
    // the same action as clicking that row.
    s.actions = actions.map { a ->
        {
            s.clear() // close the panel, then run
            // A failed action is reported through notify, with a fixed text when the exception has
            // no message.
            scope.launch { runCatching { a.run(nav, vm) }.onFailure { vm.app.notify(it.message ?: "Não deu para abrir.") } }
        }
    }
    if (actions.isEmpty()) Hint("Nada no app com “${s.text}”.")
    actions.forEachIndexed { i, a -> ResultRow(i, s, a.icon, a.title, a.where) }
}

/**
 * Contacts matching the typed text. Choosing one searches the conversations with that contact.
 */
@Composable
fun ContactResults(vm: MainViewModel, s: SearchState) {
    /** null = still asking; empty = asked and answered nothing. */
    var items by remember { mutableStateOf<List<AgendaContact>?>(null) }
    // A new text cancels the running effect during its delay, so only the last keystroke within
    // DEBOUNCE_MS reaches the server.
    LaunchedEffect(s.text) {
        items = null // a new question starts a new wait
        delay(DEBOUNCE_MS)
        // A failed lookup becomes an empty list, so errors show the "no contact" hint instead of
        // an endless wait.
        items = runCatching { vm.app.api.contacts(s.text.trim()).take(PREVIEW) }
            .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
    }
    val list = items
    if (list == null) { s.actions = emptyList(); Hint("Buscando…"); return }
    s.actions = list.map { c -> { SearchRunner(vm).conversationsWith(c.email); s.clear() } }
    if (list.isEmpty()) Hint("Nenhum contato com “${s.text}”.")
    list.forEachIndexed { i, c ->
        val name = c.name?.takeIf(String::isNotBlank) ?: c.email
        val enter = if (currentPlatform() == Platform.Android) "" else " · Enter: histórico de conversas"
        ResultRow(i, s, FaGlyph.AddressCard, name, "${c.email} · ${c.scopeLabel}$enter")
    }
}

/**
 * Conversations matching the typed text, followed by two rows: one that runs the filtered search
 * in the list, and one that also searches the older messages on the server.
 */
@Composable
fun MessageResults(vm: MainViewModel, s: SearchState, runner: SearchRunner) {
    /** null = still asking. */
    var items by remember { mutableStateOf<List<ThreadSummary>?>(null) }
    // keyed on scope too, so changing the scope re-runs the query
    LaunchedEffect(s.text, s.scope) {
        items = null
        delay(DEBOUNCE_MS)
        items = runCatching { vm.app.api.threads(runner.filter(s).copy(limit = PREVIEW), null).items }
            .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
    }
    val list = items
    // While waiting, the action list is emptied so a click or Enter on a stale highlight finds no
    // action and does nothing.
    if (list == null) { s.actions = emptyList(); Hint("Buscando…"); return }
    // Action indices must match the row indices below: threads take 0..n-1, "show all" is n and
    // the server search is n+1. With 8 threads, those two rows are 8 and 9.
    s.actions = list.map { t -> { s.close(); vm.openThread(t.id) } } + listOf({ runner.apply(s) }, { runner.applyWithServer(s) })
    if (list.isEmpty()) Hint("Nenhuma conversa com “${s.text}”.")
    list.forEachIndexed { i, t ->
        ResultRow(i, s, FaGlyph.Envelope, t.subject.ifBlank { "(sem assunto)" }, t.participants.firstOrNull()?.shortName() ?: "")
    }
    HorizontalDivider(Modifier.padding(horizontal = 0.dp, vertical = 4.dp))
    ResultRow(list.size, s, FaGlyph.MagnifyingGlass, "Mostrar todos na lista", if (currentPlatform() == Platform.Android) "" else "Enter sem escolher também")
    // Two rows after the last thread. With no threads, the rows are 0 and 1, so both still work.
    ResultRow(list.size + 1, s, FaGlyph.ClockRotateLeft, "Procurar também nas mensagens antigas do servidor", "Busca no IMAP o que ainda não foi trazido")
}

@Composable
private fun ResultRow(index: Int, s: SearchState, icon: FaGlyph, title: String, detail: String) {
    val colors = MaterialTheme.colorScheme
    val lit = s.highlight == index
    // getOrNull makes a click a no-op when the actions list is shorter than this index.
    Row(
        Modifier.fillMaxWidth()
            .background(if (lit) colors.secondaryContainer else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable { s.actions.getOrNull(index)?.invoke() }
            .padding(horizontal = 10.dp, vertical = 7.dp)
            .testTag(searchResultTag(index)),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FaIcon(icon, null, color = colors.onSurfaceVariant)
        // The weight lets the texts take only the remaining width, so the trailing Enter hint
        // stays visible and long titles get an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank detail, as Android passes for the hint rows, drops the second line.
            if (detail.isNotBlank()) {
                Text(
                    detail, color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // key hint for the highlighted row, except on Android
        if (lit && currentPlatform() != Platform.Android) {
            Text("Enter", color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun Hint(text: String) {
    Text(
        text,
        Modifier.padding(10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
