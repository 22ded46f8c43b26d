package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.AccountSettings

internal suspend fun removeAccountAndReload(
    vm: AdminViewModel,
    s: AccountSettings,
    typed: String,
    onRemoved: (String) -> Unit,
) {
    // If removeAccount throws, neither reloadAll nor onRemoved runs.
    val r = vm.repo.removeAccount(s.id, typed)
    vm.reloadAll()
    onRemoved(
        "Conta ${s.email} removida. Sai do Inbox de vez em ${vm.formatDate(r.purgeAt)}.",
    )
}
