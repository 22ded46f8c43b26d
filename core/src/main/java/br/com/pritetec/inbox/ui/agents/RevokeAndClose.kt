package br.com.pritetec.inbox.ui.agents

import br.com.pritetec.inbox.api.AgentConnection
import br.com.pritetec.inbox.api.revokeAgent
import br.com.pritetec.inbox.app.AppController

// Revoga o agente e avisa o pai para fechar com true.
internal suspend fun revokeAndClose(
    app: AppController,
    a: AgentConnection,
    onClose: (Boolean) -> Unit,
) {
    app.api.revokeAgent(a.id)
    // Not reached if revokeAgent throws.
    onClose(true)
}
