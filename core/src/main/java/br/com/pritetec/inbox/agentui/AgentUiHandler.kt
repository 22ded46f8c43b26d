package br.com.pritetec.inbox.agentui

import br.com.pritetec.inbox.api.AgentUiCommand
import kotlinx.serialization.json.JsonObject

/** Executa um [AgentUiCommand] na UI e devolve o resultado. */
interface AgentUiHandler {
    /**
     * The result may be null when a command has no JSON to return.
     */
    suspend fun handle(cmd: AgentUiCommand): JsonObject?
}
