package br.com.pritetec.inbox.agentui

import androidx.compose.foundation.border
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Identificadores dos formulários de cadastro. */
const val FORM_ACCOUNT = "conta"
const val FORM_PROJECT = "projeto"
const val FORM_MY_ACCOUNT = "minha-conta"

/** Estado do agente disponível para a UI via composition local. */
val LocalAgentScreen = staticCompositionLocalOf<AgentScreenState?> { null }

/**
 * Marca um campo CADASTRAL como destino do agente: anuncia valor atual +
 * escritor ao [AgentScreenState] (com a marca [secret] para campos sensíveis)
 * e destaca o campo enquanto ele é o campo realçado do agente.
 *
 * Composables reaproveitados fora do contexto de agente não alocam nada:
 * sem [AgentScreenState] no composition local, o modificador volta como veio.
 *
 * `onChange` nulo ⇒ o campo é somente leitura (o agente consegue ler, nunca escrever).
 */
@Composable
fun Modifier.agentField(
    key: String,
    label: String,
    value: String,
    onChange: ((String) -> Unit)?,
    secret: Boolean = false,
): Modifier {
    val agent = LocalAgentScreen.current ?: return this
    // Remembered so the registered entry and the modifier below always share the same requester
    // across recompositions.
    val requester = remember { BringIntoViewRequester() }
    val currentValue = rememberUpdatedState(value)
    val currentOnChange = rememberUpdatedState(onChange)
    // Refaz o registro apenas quando o agente ou a chave do campo muda. Mudanças
    // de valor chegam através do `read` lazy via `rememberUpdatedState`.
    DisposableEffect(agent, key) {
        // Writability is decided once, at registration: if onChange later switches between null
        // and non-null while agent and key stay the same, `write` keeps its first form.
        val entry = AgentFieldEntry(
            key = key,
            label = label,
            secret = secret,
            read = { currentValue.value },
            write = if (currentOnChange.value != null) { v -> currentOnChange.value?.invoke(v) } else null,
            requester = requester,
        )
        agent.register(entry)
        // This removes this exact entry. When agent or key change, it runs before the new entry is
        // registered.
        onDispose { agent.unregister(entry) }
    }
    val isHighlighted = agent.highlighted == key
    return this
        .bringIntoViewRequester(requester)
        .then(
            if (isHighlighted) {
                // The border is only drawn while this key is the agent's highlighted field;
                // otherwise an empty Modifier leaves the chain as it was.
                Modifier.border(2.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small)
            } else {
                Modifier
            },
        )
}
