package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import br.com.pritetec.inbox.api.RealtimeEvent
import br.com.pritetec.inbox.app.AppController
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/** Uma recarga adiada: `who` identifica o alvo e `apply` executa a recarga. */
class DeferredReload(val who: String, val apply: () -> Unit)

/** Human-readable origin of an admin change event. */
fun changedBy(event: RealtimeEvent.AdminChanged, myUserId: Long?): String = when {
    event.agentName != null -> event.agentName
    // A null user id never matches here, since byUserId is checked non-null first.
    event.byUserId != null && event.byUserId == myUserId -> "outro aparelho"
    else -> "outra pessoa"
}

/**
 * Reload signal for a list that may change while the user edits: bumps a
 * key on an admin change for any of [entities], unless the host form is dirty —
 * then it defers and the reload applies once [FormEditHost] reports clean.
 */
@Composable
fun liveReloadKey(app: AppController, vararg entities: String): Int {
    val host = LocalFormEdits.current
    val key = remember { mutableIntStateOf(0) }
    // Remembered without a key, so the entity set is fixed at first composition and later
    // arguments are ignored.
    val watched = remember { entities.toSet() }
    LaunchedEffect(app, host) {
        // Launched separately because collect never returns; otherwise the clean-state watcher
        // below would never start.
        launch {
            app.adminChanges.filter { it.entity in watched }.collect { evt ->
                if (host != null && host.dirty) {
                    // Don't clobber the open edit: keep only the latest deferred
                    // reload (a burst of changes coalesces to one).
                    host.deferred = DeferredReload(
                        who = changedBy(evt, app.session.user?.id),
                        apply = { key.intValue++ },
                    )
                } else {
                    key.intValue++
                }
            }
        }
        host?.let { h ->
            snapshotFlow { h.dirty }.filter { it == false }.collect {
                // Clear the deferred reload before running it so it applies only once; a later
                // dirty-to-clean change finds nothing to replay.
                h.deferred?.also { h.deferred = null }?.apply?.invoke()
            }
        }
    }
    return key.intValue
}

/** Open [form] when the agent screen requests the sub-tab for it. */
@Composable
fun AgentSubTab(vm: AdminViewModel, form: String, id: Long, apply: (String) -> Unit) {
    val request by vm.app.agentScreen.subTab.collectAsState()
    LaunchedEffect(request, id) {
        vm.app.agentScreen.takeSubTab(form, id)?.let { apply(it) }
    }
}
