package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState

import br.com.pritetec.inbox.api.MailRule

/** Recarrega as regras e atualiza o estado com o resultado de [rulesCall]. */
private suspend fun refreshRules(vm: AdminViewModel, rules: MutableState<List<MailRule>?>) {
    // The whole list is replaced with the result of rulesCall, and the state type allows null.
    rules.value = rulesCall { fetchRules(vm) }
}
