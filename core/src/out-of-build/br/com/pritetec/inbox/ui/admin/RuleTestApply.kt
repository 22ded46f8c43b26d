/*
 * Sends the tested preview through applyTested and branches on its outcome: success stores the run
 * result, and refusal refreshes the preview and the error.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.RuleRunResult
import br.com.pritetec.inbox.ui.components.FormRunner

/**
 * Aplica a prévia testada; se for recusada, atualiza a prévia e mostra o motivo.
 */
private suspend fun applyRuleTest(
    onApplying: (Boolean) -> Unit,
    vm: AdminViewModel,
    rule: MailRule,
    t: Tested,
    runner: FormRunner,
    resultState: MutableState<RuleRunResult?>,
    testedState: MutableState<Tested?>,
) {
    // Marks applying as started; the finally block resets it even if applyTested throws.
    onApplying(true)
    try {
        when (val outcome = applyTested(vm.app.api, rule.id, t)) {
            is ApplyOutcome.Done -> {
                resultState.value = outcome.result
                testedState.value = null
            }

            is ApplyOutcome.Refused -> {
                // Keeps the tested input and days and replaces only the preview; a null preview
                // leaves the old one in place.
                outcome.preview?.let { testedState.value = Tested(t.input, t.days, it) }
                runner.error = outcome.reason
            }
        }
    } finally {
        onApplying(false)
    }
}
