package br.com.pritetec.inbox.ui.agents

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AgentAction
import br.com.pritetec.inbox.api.AgentConnection
import br.com.pritetec.inbox.api.agentActions
import br.com.pritetec.inbox.app.AppController

// Carrega a próxima página do histórico do agente e concatena à lista.
internal suspend fun loadAgentHistory(
    app: AppController,
    a: AgentConnection,
    before: Long?,
    items: MutableState<List<AgentAction>>,
    next: MutableState<Long?>,
) {
    val page = app.api.agentActions(a.id, before)
    // Items are appended, never replaced, so loading the same cursor twice duplicates them.
    items.value = items.value + page.items
    // The caller passes this back as before on the next call.
    next.value = page.nextBefore
}
