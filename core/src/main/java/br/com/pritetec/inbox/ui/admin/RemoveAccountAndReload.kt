package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.AccountSettings
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun removeAccountAndReload(
    vm: AdminViewModel,
    s: AccountSettings,
    typed: String,
    onRemoved: (String) -> Unit,
) = withContext(NonCancellable) {
    // The live reload that the removal itself triggers takes the account out of the list and,
    // with it, the section that started this; so the flow runs to its end regardless.
    // If removeAccount throws, neither reloadAll nor onRemoved runs.
    val r = vm.repo.removeAccount(s.id, typed)
    vm.reloadAll()
    onRemoved(
        "Conta ${s.email} removida. Sai do Inbox de vez em ${vm.formatDate(r.purgeAt)}.",
    )
}
