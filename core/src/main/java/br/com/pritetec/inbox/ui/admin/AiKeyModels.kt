/*
 * Shows, on request, which models a registered AI key can reach and how each one is priced. The
 * card holds the last fetched AiKeyModels in state tied to the key id. Its button runs the fetch
 * through the form runner, which supplies the busy and error flags. Models are grouped by their
 * group field, with a heading only when the group is not null. priceText turns each model's
 * pricing mode into a label.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

import br.com.pritetec.inbox.api.AiCredential
import br.com.pritetec.inbox.api.AiKeyModel
import br.com.pritetec.inbox.api.AiKeyModels
import br.com.pritetec.inbox.api.aiCredentialModels
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/** Consulta (LISTA) os modelos que uma chave cadastrada alcança na EMPRESA. */
@Composable
fun KeyModelsCard(vm: AdminViewModel, key: AiCredential) {
    val runner = rememberFormRunner()
    // Keyed on key.id so that a different key starts with no result instead of showing the
    // previous key's models.
    val result = remember(key.id) { mutableStateOf<AiKeyModels?>(null) }
    SectionCard(
        title = "Modelos desta chave",
        icon = FaGlyph.Sparkles,
        subtitle = "A lista entra nos seletores de modelo da IA",
    ) {
        TextButton(
            enabled = !runner.busy,
            onClick = {
                runner.run { result.value = vm.app.api.aiCredentialModels(key.id) }
            },
        ) {
            // Busy is checked first, so a refresh in progress shows the asking label even when an
            // older result exists.
            Text(
                when {
                    runner.busy -> "Perguntando à empresa…"
                    result.value == null -> "Ver os modelos da chave"
                    else -> "Atualizar"
                },
            )
        }
        runner.error?.let { ErrorText(it) }
        // Until something is fetched, this leaves the card content early, so only the button and
        // any error appear.
        val models = result.value ?: return@SectionCard
        if (!models.listed) {
            InfoText("A empresa não lista modelos pela API: valem os do catálogo do Inbox.")
        }
        if (models.models.isEmpty()) {
            InfoText("Nenhum modelo de texto liberado para esta chave.")
        }
        models.models.groupBy { it.group }.forEach { (group, list) ->
            if (group != null) InfoText(group)
            list.forEach { m ->
                InfoText("· ${m.label} — ${priceText(m)}")
            }
        }
    }
}

/**
 * For "response", a null priceNote falls back to a generic note; any other value besides "unknown"
 * counts as catalog-priced.
 */
fun priceText(m: AiKeyModel): String = when (m.pricing) {
    "response" -> m.priceNote ?: "preço informado a cada chamada"
    "unknown" -> "fora do catálogo do Inbox: preço desconhecido (custo não calculado)"
    else -> "preço do catálogo do Inbox"
}
