package br.com.pritetec.inbox.ui.agents

import br.com.pritetec.inbox.api.AgentConnection
import br.com.pritetec.inbox.api.AgentPatch
import br.com.pritetec.inbox.api.patchAgent
import br.com.pritetec.inbox.app.AppController

// Pausa ou retoma a conexão e avisa o pai.
internal suspend fun togglePaused(
    app: AppController,
    a: AgentConnection,
    changed: () -> Unit,
) {
    // The new value is the inverse of the snapshot in a, so a stale a sends the old state back.
    app.api.patchAgent(a.id, AgentPatch(paused = !a.paused))
    // Runs only after the PATCH returns without throwing.
    changed()
}
