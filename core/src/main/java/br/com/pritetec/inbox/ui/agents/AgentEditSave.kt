/*
 * Builds a partial update from the edit form's state holders, comparing each field against the
 * stored agent, and closes with true only after the patch call returns.
 */
package br.com.pritetec.inbox.ui.agents

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AgentConnection
import br.com.pritetec.inbox.api.AgentPatch
import br.com.pritetec.inbox.api.patchAgent
import br.com.pritetec.inbox.app.AppController

// Envia no PATCH só os campos que mudaram.
// Após gravar, avisa o pai para fechar com true.
internal suspend fun saveAgentEdit(
    app: AppController,
    a: AgentConnection,
    delay: MutableState<String>,
    name: MutableState<String>,
    scopes: MutableState<Set<String>>,
    direct: MutableState<Boolean>,
    onClose: (Boolean) -> Unit,
) {
    // Blank or non-numeric input keeps the current delay; "0" becomes 1 and anything above
    // MAX_DELAY is clamped down.
    val newDelay = delay.value.trim().toIntOrNull()?.coerceIn(1, MAX_DELAY) ?: a.sendDelayMin
    // Unchanged fields are left null; scopes compare as sets, so a reorder alone is not a change.
    app.api.patchAgent(
        a.id,
        AgentPatch(
            name = name.value.trim().takeIf { it != a.name },
            scopes = scopes.value.toList().takeIf { it.toSet() != a.scopes.toSet() },
            sendMode = (if (direct.value) "direct" else "delayed").takeIf { it != a.sendMode },
            sendDelayMin = newDelay.takeIf { it != a.sendDelayMin },
        ),
    )
    // Skipped if the patch throws; the failure propagates instead.
    onClose(true)
}
