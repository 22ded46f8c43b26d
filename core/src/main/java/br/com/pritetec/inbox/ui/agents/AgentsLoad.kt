/*
 * Fetches the agent list into the state holder; a 404 flags the feature unavailable and leaves the
 * list untouched.
 */
package br.com.pritetec.inbox.ui.agents

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AgentConnection
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.agents
import br.com.pritetec.inbox.app.AppController

// Recarrega a lista dos agentes; um 404 marca como indisponível.
internal suspend fun loadAgents(
    app: AppController,
    list: MutableState<List<AgentConnection>>,
    unavailable: MutableState<Boolean>,
) {
    try {
        list.value = app.api.agents()
    } catch (e: ApiException) {
        // Other statuses are rethrown, and unavailable is never reset to false here.
        if (e.status == 404) unavailable.value = true else throw e
    }
}
