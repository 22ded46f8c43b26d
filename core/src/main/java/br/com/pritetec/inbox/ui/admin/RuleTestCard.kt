/*
 * Shows a card where a mail rule is previewed against Inbox conversations over a chosen period,
 * and where the saved rule can then be applied to them. "Testar" stores a Tested snapshot holding
 * the input, the period and the preview, and the apply button needs that snapshot. Confirming the
 * dialog calls applyTested, which previews again, compares the result with the snapshot, reloads
 * the saved rule and only then runs it. Both actions go through the same form runner, so its busy
 * flag disables the buttons during either call, and a refusal is thrown as Failure so the runner
 * shows its message.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.RulePreview
import br.com.pritetec.inbox.api.RulePreviewRequest
import br.com.pritetec.inbox.api.RuleRunRequest
import br.com.pritetec.inbox.api.RuleRunResult
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.previewRule
import br.com.pritetec.inbox.api.rules
import br.com.pritetec.inbox.api.runRule
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/* O teste de um filtro: "Testar" mostra, sem tocar em nada, quantas conversas do Inbox batem o
 * filtro e uma amostra; "Aplicar agora" roda o filtro salvo nas conversas que já estão no Inbox,
 * depois de conferir que o filtro salvo e a prévia continuam os mesmos do teste. */

/** Períodos que o teste oferece, em dias. */
private val DAYS = listOf(7, 30, 90, 365)

/**
 * Refusal messages returned by applyTested: RULE_CHANGED when the saved rule no longer matches the
 * tested input, RULE_GONE when the id is missing from the rule list, and PREVIEW_MOVED when the
 * new preview differs from the tested one.
 */
private const val RULE_CHANGED = "O filtro mudou no servidor depois do teste (outra pessoa ou o agente alterou). Nada foi aplicado: volte à lista e abra o filtro de novo."
private const val RULE_GONE = "O filtro não está mais no servidor (foi excluído ou você perdeu o acesso). Nada foi aplicado."
private const val PREVIEW_MOVED = "A prévia mudou desde o teste (chegaram ou saíram conversas): confira a prévia nova e aplique de novo. Nada foi aplicado."

@Composable
internal fun RuleTestCard(
    vm: AdminViewModel, rule: MailRule, canRun: Boolean, dirty: Boolean, onApplying: (Boolean) -> Unit,
) {
    val form = rememberFormRunner()
    // Starts at 30, one of the DAYS options.
    var days by remember { mutableIntStateOf(30) }
    val input = rule.toTrimmedInput()
    // Keyed on the trimmed input and the period, so a change to either discards the snapshot and
    // disables "Aplicar agora" until the rule is tested again.
    var tested by remember(input, days) { mutableStateOf<Tested?>(null) }
    // Keyed on the rule id and the period, so switching either one hides the banner from an
    // earlier run.
    var result by remember(rule.id, days) { mutableStateOf<RuleRunResult?>(null) }
    // Holds the snapshot the confirmation dialog refers to; null hides the dialog.
    var confirm by remember { mutableStateOf<Tested?>(null) }

    SectionCard("Testar e aplicar", icon = FaGlyph.MagnifyingGlass, subtitle = "Nas mensagens recebidas na Entrada, sem esperar chegar e-mail novo") {
        DaysChoice(days) { days = it }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    form.run {
                        // The snapshot is built only once previewRule has returned, and it records
                        // the days used for that call rather than whatever chip is selected later.
                        tested = Tested(
                            input = input,
                            days = days,
                            preview = rulesCall { vm.app.api.previewRule(RulePreviewRequest(rule = input, days = days)) },
                        )
                    }
                },
                enabled = !form.busy,
            ) {
                FaIcon(FaGlyph.MagnifyingGlass, null, modifier = Modifier.padding(end = 8.dp))
                Text(if (form.busy) "Aguarde…" else "Testar")
            }
            tested?.let { PreviewResult(it.preview, it.days) }

            if (canRun && rule.id != 0L) {
                ApplyButton(dirty, tested, form.busy) { confirm = it }
            } else if (canRun) {
                // Filtro novo ainda sem id: não há o que aplicar.
                InfoText("Salve o filtro para aplicá-lo também às mensagens que já estão no Inbox.")
            }
            // Example: matched 1 and applied 1 gives "Pronto: 1 mensagem bateu; as ações foram
            // feitas em 1."
            result?.let { ResultBanner("Pronto: ${plural(it.matched, "mensagem bateu", "mensagens bateram")}; as ações foram feitas em ${it.applied}.", ok = true) }
            form.error?.let { ResultBanner(it, ok = false) }
        }
    }

    // The dialog text comes from the captured snapshot, not from the live tested value.
    confirm?.let { previewed ->
        ConfirmDialog(
            title = "Aplicar “${rule.name}” agora?",
            icon = FaGlyph.Filter,
            text = "O “Testar” encontrou ${plural(previewed.preview.count, "conversa", "conversas")} " +
                "nos últimos ${previewed.days} dias. As ações do filtro valem de uma vez para as mensagens " +
                "delas, sem desfazer em lote. Antes, o Inbox confere se o filtro salvo e a prévia continuam os mesmos.",
            confirmLabel = "Aplicar",
            onConfirm = {
                confirm = null; result = null
                // Roda pelo mesmo `form` do Testar: enquanto aplica, os botões ficam desabilitados.
                form.run {
                    // The finally block reports false again even when a Failure or any other
                    // exception leaves the block.
                    onApplying(true)
                    try {
                        result = when (val out = applyTested(vm.app.api, rule.id, previewed)) {
                            is ApplyOutcome.Done -> out.result
                            is ApplyOutcome.Refused -> {
                                // On a refusal that carries a new preview, the card shows that
                                // preview under the old input and period, so the user can check it
                                // and confirm again. If the new preview has undecided messages,
                                // the apply button stays disabled. Throwing skips the assignment,
                                // so result stays null.
                                out.current?.let { tested = Tested(previewed.input, previewed.days, it) }
                                throw Failure(out.message)
                            }
                        }
                    } finally { onApplying(false) }
                }
            },
            onDismiss = { confirm = null },
        )
    }
}

@Composable
private fun ApplyButton(dirty: Boolean, tested: Tested?, busy: Boolean, onAsk: (Tested) -> Unit) {
    // When nothing has been tested yet, this counts as zero undecided messages, and the tested ==
    // null check disables the button on its own.
    val undecided = tested?.preview?.regexUndecided ?: 0
    // Aplicar só o que o "Testar" acabou de mostrar: sem ele, com o filtro alterado, ou
    // com mensagens que a regex não conseguiu decidir, não há previsão para obedecer.
    Button(enabled = !dirty && tested != null && undecided == 0 && !busy, onClick = { tested?.let(onAsk) }) {
        FaIcon(FaGlyph.Filter, null, modifier = Modifier.padding(end = 8.dp))
        Text("Aplicar agora")
    }
    when {
        // Only the first matching hint is shown: unsaved edits come before a missing test, which
        // comes before undecided messages.
        dirty -> InfoText("Salve antes de aplicar: “Aplicar agora” roda o filtro salvo, não o que está na tela.")
        tested == null -> InfoText("Teste antes de aplicar: “Aplicar agora” vale para o que o “Testar” mostrar.")
        undecided > 0 -> InfoText("Não dá para aplicar com mensagens sem conferir: simplifique a expressão regular ou diminua o período.")
    }
}

/** Seletor do período do teste. */
@Composable
private fun DaysChoice(selected: Int, onSelect: (Int) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
        Text("Período:", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.align(Alignment.CenterVertically).padding(end = 4.dp))
        DAYS.forEach { d ->
            FilterChip(selected = selected == d, onClick = { onSelect(d) }, label = { Text(if (d == 365) "1 ano" else "$d dias") })
        }
    }
}

@Composable
private fun PreviewResult(p: RulePreview, days: Int) {
    val s = MaterialTheme.colorScheme
    Text(
        if (p.count == 0) "Nenhuma conversa bate nos últimos $days dias."
        else "${plural(p.count, "conversa bate", "conversas batem")} nos últimos $days dias.",
        style = MaterialTheme.typography.bodyMedium, color = s.onSurface, fontWeight = FontWeight.SemiBold,
    )
    p.sample.forEach { t -> SampleLine(t) }
    // Example: count 40 with 5 samples shows "Mostrando 5 de 40."; an empty sample hides the line
    // even when count is above zero.
    if (p.count > p.sample.size && p.sample.isNotEmpty()) {
        InfoText("Mostrando ${p.sample.size} de ${p.count}.")
    }
    if (p.regexUndecided > 0) {
        InfoText(undecidedText(p.regexUndecided))
    }
    if (p.unknownDelivery > 0) {
        InfoText(
            "${plural(p.unknownDelivery, "mensagem antiga foi gravada", "mensagens antigas foram gravadas")} " +
                "antes de o Inbox guardar o endereço de entrega: nelas, Cco e endereço com tag (contato+x@) não são vistos.",
        )
    }
}

/** Uma linha da amostra: remetente e assunto. */
@Composable
private fun SampleLine(t: ThreadSummary) {
    val s = MaterialTheme.colorScheme
    // Only the first participant is shown; an empty list falls back to the placeholder.
    val who = t.participants.firstOrNull()?.shortName() ?: "(sem remetente)"
    Text(
        "$who — ${t.subject.ifBlank { "(sem assunto)" }}",
        style = MaterialTheme.typography.bodySmall, color = s.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** Recusa da aplicação levada ao runner do formulário, que mostra a mensagem como está. */
private class Failure(message: String) : Exception(message)

/**
 * Result of applyTested: Done carries the server's run result, and Refused carries the message to
 * show plus, for refusals based on the preview, the preview just fetched.
 */
private sealed interface ApplyOutcome {
    data class Done(val result: RuleRunResult) : ApplyOutcome
    data class Refused(val message: String, val current: RulePreview? = null) : ApplyOutcome
}

/** Aplica só se a prévia e o filtro salvo no servidor continuam os do teste; senão, recusa sem aplicar. */
private suspend fun applyTested(api: ApiClient, id: Long, tested: Tested): ApplyOutcome {
    // Previews again with the tested input rather than the freshly loaded rule, so the comparison
    // below uses the same criteria as the test.
    val current = rulesCall {
        api.previewRule(RulePreviewRequest(rule = tested.input, days = tested.days))
    }
    // Undecided messages are checked before the comparison, because they are left out of the count
    // and the preview cannot be relied on.
    if (current.regexUndecided > 0) {
        return ApplyOutcome.Refused(
            "${undecidedText(current.regexUndecided)} Nada foi aplicado.",
            current,
        )
    }
    if (!current.sameAs(tested.preview)) {
        return ApplyOutcome.Refused(PREVIEW_MOVED, current)
    }
    // Reloads the whole rule list and looks up this id; if it is missing, nothing is run.
    val fresh = rulesCall { api.rules() }.firstOrNull { it.id == id }
        ?: return ApplyOutcome.Refused(RULE_GONE)
    // runRule only receives the id and the period, so the server runs whatever it has saved; this
    // check makes sure that saved rule still equals what was tested.
    if (fresh.toTrimmedInput() != tested.input) {
        return ApplyOutcome.Refused(RULE_CHANGED)
    }
    // Reached only when all three checks have passed.
    val result = rulesCall {
        api.runRule(id, RuleRunRequest(days = tested.days))
    }
    return ApplyOutcome.Done(result)
}

/**
 * Compares the count and the set of sample ids, ignoring order. Example: count 3 with samples [a,
 * b] equals count 3 with [b, a], but not count 4 with [a, b].
 */
private fun RulePreview.sameAs(other: RulePreview): Boolean = count == other.count && sample.map { it.id }.toSet() == other.sample.map { it.id }.toSet()

private fun undecidedText(count: Int): String =
    "${plural(count, "mensagem não pôde ser conferida", "mensagens não puderam ser conferidas")}: " +
        "a expressão regular levou tempo demais nelas, e elas ficam fora da contagem."

/**
 * Only exactly 1 takes the singular, so 0 gives "0 conversas".
 */
private fun plural(n: Int, one: String, many: String): String = if (n == 1) "1 $one" else "$n $many"
