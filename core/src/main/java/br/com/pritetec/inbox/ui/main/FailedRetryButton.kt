package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import br.com.pritetec.inbox.db.Local_outbox
import br.com.pritetec.inbox.ui.components.RetrySendButton

/**
 * The failed-send button: a [RetrySendButton] that retries in place through the compose tab
 * that sent the row when that tab is still open.
 */
@Composable
fun FailedRetryButton(vm: MainViewModel, row: Local_outbox) {
    val tabs by vm.tabs.collectAsState()
    // The tab is matched by client UUID, the same rule FailedSends.edit uses.
    val tab = tabs.firstOrNull { it.state.value.clientUuid == row.client_uuid }
    RetrySendButton(
        queue = vm.app.queue,
        row = row,
        fromEditor = tab != null,
        onRetry = tab?.let { t -> remember(t) { { t.retry() } } },
        notify = remember(vm) { { message: String -> vm.app.notify(message) } },
    )
}
