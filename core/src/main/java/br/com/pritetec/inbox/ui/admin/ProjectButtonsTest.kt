/*
 * Runs the project's connector test and stores its ok flag and output lines in testResult.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

internal suspend fun runConnectorTest(
    vm: AdminViewModel,
    form: ProjectForm,
    testResult: MutableState<Pair<Boolean, List<String>>?>,
) {
    val r = vm.repo.connectorTest(form.p.id)
    testResult.value = r.ok to r.lines
}
