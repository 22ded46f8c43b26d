/*
 * Lets an admin pick a model and reasoning effort for each AI purpose, plus a cache lifetime, and
 * save them as the global defaults. ModelChoices draws one row per purpose, using ModelSelect for
 * the model menu and adding an effort menu beside it. Every pick is sent upward as a whole new map
 * through onChange, not changed in place. AiDefaultsPane keeps a saved copy and an editable draft,
 * loads both once from the API, and feeds draft changes back into ModelChoices.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AiCatalog
import br.com.pritetec.inbox.api.AiChoice
import br.com.pritetec.inbox.api.AiDefaults
import br.com.pritetec.inbox.api.AiPurpose
import br.com.pritetec.inbox.api.AiRouteInfo
import br.com.pritetec.inbox.api.aiDefaults
import br.com.pritetec.inbox.api.saveAiDefaults
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.ConfigPage
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.SelectField
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/**
 * A null effort and any unrecognised code both map to the model-default label, so the null entry
 * in the effort menu reads "Padrão do modelo".
 */
fun effortLabel(effort: String?) = when (effort) {
    "none" -> "Nenhum"
    "low" -> "Baixo"
    "medium" -> "Médio"
    "high" -> "Alto"
    "xhigh" -> "Muito alto"
    else -> "Padrão do modelo"
}

/** Modelo e esforço de raciocínio por finalidade. Nunca abre em branco: as
 *  finalidades ainda não escolhidas mostram o modelo que o sistema usa hoje
 *  ([fallback]). Só grava o que foi escolhido. */
@Composable
fun ModelChoices(
    catalog: AiCatalog,
    models: Map<String, AiChoice>,
    fallback: Map<String, AiRouteInfo?>,
    onChange: (Map<String, AiChoice>) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (purpose in AiPurpose.ALL) {
            // chosen is null when this purpose has no stored choice, and the selector then shows
            // defaultText.
            val chosen = models[purpose]
            val info = fallback[purpose]
            // With fallback info labelled "X", the text is "Padrão (hoje: X)". AiDefaultsPane
            // passes an empty map, so every row there shows plain "Padrão".
            val defaultText = if (info != null) "Padrão (hoje: ${info.label})" else "Padrão"
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking the default (null) removes the purpose key, so nothing is stored for it.
                // Picking a model builds a fresh AiChoice from the model alone, so the previous
                // effort is not copied over.
                ModelSelect(
                    catalog = catalog,
                    label = AiPurpose.label(purpose),
                    model = chosen?.model,
                    defaultText = defaultText,
                    onPick = { choice ->
                        onChange(if (choice == null) models - purpose else models + (purpose to AiChoice(choice)))
                    },
                )
                // A stored model that is absent from the catalog gives a null model here.
                val model = catalog.models.firstOrNull { it.choice == chosen?.model }
                // The effort menu appears only for a chosen model whose catalog entry lists
                // efforts. A missing entry makes isNullOrEmpty true, which keeps the model!! below
                // from failing.
                if (chosen != null && !model?.efforts.isNullOrEmpty()) {
                    SelectField(
                        "Raciocínio",
                        effortLabel(chosen.effort),
                        Modifier.weight(1f),
                    ) { close ->
                        for (e in listOf<String?>(null) + model!!.efforts) {
                            CompactMenuItem(text = { Text(effortLabel(e)) }, onClick = {
                                onChange(models + (purpose to chosen.copy(effort = e)))
                                close()
                            })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RowScope.ModelSelect(
    catalog: AiCatalog,
    label: String,
    model: String?,
    defaultText: String,
    onPick: (String?) -> Unit,
) {
    // A null model, or one not in the catalog, falls back to defaultText as the shown value.
    val text = catalog.models.firstOrNull { it.choice == model }?.label ?: defaultText
    SelectField(label, text, Modifier.weight(2f)) { close ->
        CompactMenuItem(
            text = { Text(defaultText) },
            onClick = { onPick(null); close() },
            trailing = { if (model == null) FaIcon(FaGlyph.Check, "Escolhido") },
        )
        // Models are grouped under their provider's header. A model whose provider id matches no
        // listed provider does not appear in the menu.
        for (p in catalog.providers) {
            HorizontalDivider()
            Text(p.label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.widthIn(max = 320.dp))
            for (m in catalog.models.filter { it.provider == p.id }) {
                CompactMenuItem(
                    text = { Text("${m.label} — ${m.tier}") },
                    onClick = { onPick(m.choice); close() },
                    trailing = { if (m.choice == model) FaIcon(FaGlyph.Check, "Escolhido") },
                )
            }
        }
    }
}

/** Padrões gerais (admin): modelo por finalidade, esforço e tempo de cache.
 *  Os projetos herdam estes valores a menos que definam os seus. */
@Composable
fun AiDefaultsPane(vm: AdminViewModel, catalog: AiCatalog) {
    val runner = rememberFormRunner()
    // saved stays null until loading finishes. Because dirty requires a non-null saved, nothing
    // counts as pending before then.
    var saved by remember { mutableStateOf<AiDefaults?>(null) }
    var draft by remember { mutableStateOf(AiDefaults()) }

    LaunchedEffect(Unit) {
        // Both states get the same response, so the form starts out not dirty.
        runner.run { vm.app.api.aiDefaults().let { saved = it; draft = it } }
    }

    ConfigPage {
        PageHeader("Padrões gerais da IA", "Para os projetos que não escolheram modelo", FaGlyph.Gear)

        SectionCard("Modelos padrão", icon = FaGlyph.Sparkles, subtitle = "Sem padrão, cada empresa usa o modelo recomendado para a tarefa") {
            ModelChoices(catalog, draft.models, emptyMap()) { draft = draft.copy(models = it) }
        }

        SectionCard("Cache da Anthropic", icon = FaGlyph.Clock, subtitle = "1 hora compensa quando o mesmo projeto usa a IA várias vezes por hora") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The two chips act as a single choice. A cacheTtl other than "5m" or "1h" leaves
                // both unselected.
                FilterChip(
                    selected = draft.cacheTtl == "5m",
                    onClick = { draft = draft.copy(cacheTtl = "5m") },
                    label = { Text("5 minutos") },
                )
                FilterChip(
                    selected = draft.cacheTtl == "1h",
                    onClick = { draft = draft.copy(cacheTtl = "1h") },
                    label = { Text("1 hora") },
                )
            }
        }

        SaveActions(
            PendingEdit(
                dirty = saved != null && draft != saved,
                busy = runner.busy,
                error = runner.error,
                saved = false,
                save = {
                    runner.run { vm.app.api.saveAiDefaults(draft).let { saved = it; draft = it } }
                },
                cancel = { saved?.let { draft = it } },
            ),
        )
    }
}
