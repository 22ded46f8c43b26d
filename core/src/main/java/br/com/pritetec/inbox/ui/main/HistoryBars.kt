/*
 * Two Compose bars read the shared history fetch state from vm.history.list and use it only when
 * its key equals this list's key, so a fetch running for another list never shows here.
 * ServerSearchBar renders only for search lists and offers a server search, a "load more" button
 * and a pivot to conversations with the searched address. OlderFooter shows progress, an error
 * with retry, a start-of-mailbox marker or a load-older button. Every click is handed to a
 * vm.history method.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon

/** Server-search bar shown for a search list. */
const val SERVER_SEARCH_TAG = "server-search"
const val SERVER_SEARCH_BUTTON_TAG = "server-search-button"

@Composable
fun ServerSearchBar(vm: MainViewModel, list: ListState) {
    // Non-search lists get no bar at all, so it takes no space in the layout.
    if (!vm.history.isSearch(list)) return
    val fetch by vm.history.list.collectAsState()
    // When the shared fetch belongs to another list, mine is null and the bar shows its idle hint
    // text.
    val mine = fetch?.takeIf { it.key == vm.history.listKey(list) }
    val sel = list.selection as? Selection.Search
    Surface(modifier = Modifier.fillMaxWidth().testTag(SERVER_SEARCH_TAG), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Row(
            Modifier.padding(start = 12.dp, end = 4.dp, top = 2.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While this list's fetch runs, a small spinner takes the icon's place.
            if (mine?.running == true) {
                CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
            } else {
                FaIcon(FaGlyph.ClockRotateLeft, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(
                mine?.text ?: "A busca cobre o que já foi trazido de cada caixa.",
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = (if (mine?.failed == true) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant),
            )
            // No fetch or a failed one offers a server search; a finished fetch with more results
            // offers "Buscar mais"; a finished fetch without more shows no button. A failed fetch
            // with more=true still gets "Procurar no servidor", because the first branch wins.
            val label = when {
                mine == null || mine.failed -> "Procurar no servidor"
                mine.more -> "Buscar mais"
                else -> null
            }
            if (label != null) {
                // Keyed on vm.history, so the same function reference is reused across
                // recompositions.
                val onClick = remember(vm.history) { vm.history::searchServer }
                TextButton(onClick, Modifier.testTag(SERVER_SEARCH_BUTTON_TAG)) { Text(label) }
            }
            // The conversations pivot stays hidden while a server fetch is running.
            val address = sel?.address
            if (sel != null && address != null && (sel.projectId != null || sel.accountId != null) && mine?.running != true) {
                // Keyed on vm and address, so a new lambda is built whenever the searched address
                // changes.
                val onPivot = remember(vm, address) { { vm.history.conversationsWith(address, true) } }
                TextButton(onPivot) { FaIcon(FaGlyph.Split, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp).padding(end = 4.dp)); Text("Mostrar conversas") }
            }
        }
    }
}

/** Older-progress / boundary footer for a list. */
const val OLDER_FOOTER_TAG = "older-footer"

@Composable
fun OlderFooter(vm: MainViewModel, list: ListState) {
    val fetch by vm.history.list.collectAsState()
    val mine = fetch?.takeIf { it.key == vm.history.listKey(list) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).testTag(OLDER_FOOTER_TAG),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Branch order sets priority: running beats failed, failed beats atStart, atStart beats
        // canLoadOlder. A list already at its start whose fetch failed still shows the error and
        // retry. If no branch matches, the row stays empty.
        when {
            mine?.running == true -> {
                CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                Text(mine.text, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            mine?.failed == true -> {
                // With fill = false, a long error takes at most the space left beside the retry
                // button and is not stretched to fill it.
                Text(mine.text, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.error)
                // Retry calls the same loadOlder as the normal load-older button.
                val onRetry = remember(vm.history) { vm.history::loadOlder }
                TextButton(onRetry) { Text("Tentar de novo") }
            }
            vm.history.atStart(list) -> Text("Início da caixa", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            vm.history.canLoadOlder(list) -> {
                val onLoadOlder = remember(vm.history) { vm.history::loadOlder }
                TextButton(onLoadOlder) { Text("Carregar mais antigas") }
            }
        }
    }
}
