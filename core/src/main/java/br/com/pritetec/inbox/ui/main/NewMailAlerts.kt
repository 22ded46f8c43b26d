package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** As visões que mostram a caixa de entrada: a unificada e a de não lidas. */
internal val INBOX_VIEWS = setOf(ViewNode.Unified.view, ViewNode.Unread.view)

/**
 * Escuta o [AppState.newMail] enquanto a tela vive e junta as chegadas num
 * balanço curto antes de mostrar o toast pelo [NewMailToast].
 */
@Composable
fun NewMailAlerts(vm: MainViewModel) {
    LaunchedEffect(vm) {
        // Chegadas sem pasta são ignoradas; as demais contam por pasta até o
        // fim da espera, e então viram um único toast.
        val pending = linkedMapOf<Long, Int>()
        // The scope makes each delayed toast a child of this effect, so leaving the screen cancels
        // a pending batch instead of showing it late.
        coroutineScope {
            vm.app.newMail.collect { e ->
                val fid = e.folderId ?: return@collect
                if (!NewMailToast.wanted(vm, e)) return@collect
                val first = pending.isEmpty()
                pending[fid] = (pending[fid] ?: 0) + 1
                // Só a primeira chegada de um balanço abre a espera; as seguintes só somam.
                if (first) launch {
                    delay(NewMailToast.GATHER_MS)
                    // Copy before clearing, so the next arrival finds the map empty and opens a
                    // new batch.
                    val n = pending.toMap(); pending.clear()
                    NewMailToast.show(vm, n)
                }
            }
        }
    }
}
