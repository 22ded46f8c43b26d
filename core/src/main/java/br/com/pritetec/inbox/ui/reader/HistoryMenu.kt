package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.ServerFetch

/** Testing hook — the conversations-history action button (hidden when no participants). */
const val CONVERSATIONS_HISTORY_TAG = "conversations-history"

/**
 * The "historical conversations" control with one entry point per conversation participant:
 * the counterpart email(s). A single participant runs the probe directly (labelled with their
 * address); several open a dropdown; none hides the control.
 */
@Composable
fun ConversationsHistoryAction(vm: MainViewModel, m: Message?, accountId: Long) {
    val account = vm.app.accounts.collectAsState().value.firstOrNull { it.id == accountId }
    val own = account?.email?.lowercase()
    val people = remember(m, own) {
        if (m == null) emptyList() else participants(m, own)
    }
    // With no one to probe, the control is not drawn at all.
    if (people.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    Box(Modifier.testTag(CONVERSATIONS_HISTORY_TAG), contentAlignment = Alignment.TopStart) {
        // Null for two or more participants as well as none, so several participants fall through
        // to the dropdown.
        val single = people.singleOrNull()
        IconAction(
            FaGlyph.ClockRotateLeft,
            single?.let { "Histórico de conversas com ${it.address}" } ?: "Histórico de conversas",
        ) {
            if (single != null) vm.history.conversationsWith(single.address)
            else open = true
        }
        AppMenu(expanded = open, onDismiss = { open = false }) {
            people.forEach { a ->
                CompactMenuItem(
                    { Text(a.display()) },
                    {
                        // The menu closes before the probe starts, so it doesn't stay open over
                        // the result.
                        open = false
                        vm.history.conversationsWith(a.address)
                    },
                    { FaIcon(FaGlyph.ClockRotateLeft, null) },
                )
            }
        }
    }
}

/** The sender plus every Reply-To/To/CC address, de-duplicated case-insensitively, minus our own. */
fun participants(m: Message, own: String?): List<Address> =
    (listOfNotNull(m.from) + m.replyTo + m.to + m.cc)
        .filter { it.address.isNotBlank() && it.address.lowercase() != own }
        .distinctBy { it.address.lowercase() }

/** Testing hook — the in-thread history bar. */
const val THREAD_HISTORY_BAR_TAG = "thread-history-bar"

/**
 * The thread-scoped history strip: running (with a 14dp spinner) or failed, with a dismiss
 * button once settled. Renders only for the currently open thread; hidden entirely when the
 * thread has no fetch.
 */
@Composable
fun ThreadHistoryBar(vm: MainViewModel, threadId: Long) {
    // A null state means this thread has no fetch, so nothing renders.
    val state = vm.history.thread.collectAsState().value ?: return
    // The fetch key is a string, so the thread id is compared in its decimal form. A fetch for
    // another thread leaves this bar hidden.
    if (state.key != threadId.toString()) return
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth().testTag(THREAD_HISTORY_BAR_TAG),
        color = colors.surfaceContainerHigh,
    ) {
        Row(
            Modifier.padding(start = 14.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (state.running) {
                CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
            } else {
                FaIcon(FaGlyph.ClockRotateLeft, null, tint = colors.onSurfaceVariant)
            }
            Text(
                text = state.text,
                modifier = Modifier.weight(1f),
                color = if (state.failed) colors.error else colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Dismissing is offered only once the fetch has settled, never while it is running.
            if (!state.running) {
                IconAction(FaGlyph.Xmark, "Fechar") { vm.history.dismissThread() }
            }
        }
    }
}
