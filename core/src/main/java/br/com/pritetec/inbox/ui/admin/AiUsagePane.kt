/*
 * Shows AI usage cost for a chosen period of 7, 30 or 90 days, as total tiles and a table grouped
 * by a selectable criterion. AiUsagePane holds the period, the grouping and the fetched report in
 * remembered state. Only a change of period triggers a new fetch through the form runner, which
 * exposes failures as runner.error. A change of grouping only reruns groupUsage over the items
 * already fetched. UsageTable and UsageRow then lay out each line, with column widths taken from
 * WEIGHTS by position.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AiUsageReport
import br.com.pritetec.inbox.api.AiUsageRow
import br.com.pritetec.inbox.api.aiUsage
import br.com.pritetec.inbox.ui.components.AiFormat
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.ConfigPage
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.StatTile
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/**
 * Period options in days. The initial value of 30 in AiUsagePane is one of them, so a chip shows
 * as selected from the start.
 */
private val PERIODS = listOf(7, 30, 90)

/** Larguras da tabela de custo por agrupamento. */
private val WEIGHTS = listOf(3f, 1f, 1.5f, 1f, 1.5f)

/**
 * Agrupa os itens pelo critério escolhido e soma chamadas, tokens, cache e custo,
 * do maior custo para o menor.
 */
internal fun groupUsage(items: List<AiUsageRow>, group: UsageGroup): List<UsageLine> =
    items
        .groupBy(group.of)
        .map { (name, rows) ->
            UsageLine(
                name = name,
                calls = rows.sumOf { it.calls },
                tokens = rows.sumOf { it.inputTokens + it.outputTokens + it.cacheReadTokens },
                cacheRead = rows.sumOf { it.cacheReadTokens },
                cost = rows.sumOf { it.costUsd },
            )
        }
        .sortedByDescending { it.cost }

/**
 * Consumo de IA no período escolhido, com totais e detalhe por agrupamento.
 */
@Composable
fun AiUsagePane(vm: AdminViewModel) {
    val runner = rememberFormRunner()
    var days by remember { mutableIntStateOf(30) }
    var group by remember { mutableStateOf(UsageGroup.Project) }
    var report by remember { mutableStateOf<AiUsageReport?>(null) }

    // Keyed on days, so picking another period cancels the running fetch and starts a new one. The
    // old report stays on screen until the new one is assigned.
    LaunchedEffect(days) {
        runner.run {
            val api = vm.app.api
            report = api.aiUsage(days)
        }
    }

    ConfigPage {
        PageHeader(
            "Custo da IA",
            "O superadmin vê tudo; o admin, os projetos dele e o próprio uso",
            FaGlyph.ChartLine,
        ) {
            PERIODS.forEach { d ->
                FilterChip(selected = days == d, onClick = { days = d }, label = { Text("$d dias") })
            }
        }

        runner.error?.let { ResultBanner(it, success = false) }

        // Until a report has arrived, only the header and the error banner render. This is also
        // the case when the first fetch fails.
        val r = report ?: return@ConfigPage

        // Totais do período.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            StatTile(AiFormat.usd(r.totalUsd), "custo no período")
            StatTile(AiFormat.count(r.calls), "chamadas")
            // Average cost per call, guarded so that zero calls shows 0.0 instead of dividing by
            // zero. For example, 1.5 USD over 3 calls gives 0.5.
            StatTile(
                AiFormat.usd(if (r.calls > 0) r.totalUsd / r.calls else 0.0),
                "por chamada",
            )
            // The BRL tile appears only when the report carries a positive amount in reais.
            if (r.totalBrl > 0) {
                StatTile(AiFormat.brl(r.totalBrl), "na WeS IA (em reais)")
            }
        }

        SectionCard(
            title = "Detalhe",
            icon = FaGlyph.ListUl,
            note = "Tokens lidos do cache custam cerca de 10% da entrada: quanto maior a parte em cache, menor o custo",
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                UsageGroup.entries.forEach { g ->
                    FilterChip(
                        selected = group == g,
                        onClick = { group = g },
                        label = { Text("Por ${g.label.lowercase()}") },
                    )
                }
            }

            // The grouping chips stay visible when the period had no usage, but the table is
            // skipped.
            if (r.items.isEmpty()) {
                InfoText("Nenhum uso de IA no período.")
                return@SectionCard
            }

            // Regrouping happens on recomposition from r.items, so switching the group never calls
            // the API.
            UsageTable(groupUsage(r.items, group), group.label)
        }
    }
}

@Composable
private fun UsageTable(lines: List<UsageLine>, title: String) {
    Column {
        // Header cells follow the same column order as the data rows below, so each title lines up
        // with its value.
        UsageRow(listOf(title, "Chamadas", "Tokens", "Do cache", "Custo"), MaterialTheme.typography.labelMedium.fontWeight)
        HorizontalDivider()
        // The cache share is cacheRead times 100 over tokens, shown as "-" when tokens is zero.
        // For example, 250 cached out of 1000 tokens shows 25%. Since tokens already includes the
        // cache reads, the share stays within 100% for non-negative counts.
        lines.forEach { l ->
            val cached = if (l.tokens > 0) "${l.cacheRead * 100 / l.tokens}%" else "-"
            UsageRow(
                listOf(
                    l.name,
                    AiFormat.count(l.calls),
                    AiFormat.count(l.tokens),
                    cached,
                    AiFormat.usd(l.cost),
                ),
            )
        }
    }
}

@Composable
private fun UsageRow(cells: List<String>, weight: FontWeight? = null) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
    ) {
        // Each cell takes the width at its own index in WEIGHTS, so a row can hold at most five
        // cells. The first column aligns to the start and the number columns align to the end.
        cells.forEachIndexed { i, text ->
            Text(
                text,
                Modifier.weight(WEIGHTS[i]),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = weight,
                textAlign = if (i == 0) TextAlign.Start else TextAlign.End,
            )
        }
    }
}
