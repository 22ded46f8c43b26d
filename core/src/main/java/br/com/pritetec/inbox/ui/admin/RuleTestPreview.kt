package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.RuleInput
import br.com.pritetec.inbox.api.RulePreviewRequest
import br.com.pritetec.inbox.api.previewRule

/**
 * Roda a prévia da regra e guarda o resultado junto com a entrada e os dias usados.
 */
private suspend fun runRuleTestPreview(
    input: RuleInput,
    days: MutableIntState,
    vm: AdminViewModel,
    tested: MutableState<Tested?>,
) {
    // Read before the suspending call, so Tested keeps the day count from when the preview
    // started.
    val usedDays = days.intValue
    val preview = rulesCall {
        vm.app.api.previewRule(RulePreviewRequest(rule = input, days = days.intValue))
    }
    // Not reached if rulesCall throws, so tested then keeps its previous value.
    tested.value = Tested(input, usedDays, preview)
}
