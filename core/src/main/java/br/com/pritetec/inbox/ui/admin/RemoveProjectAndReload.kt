package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.AdminProject
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun removeProjectAndReload(
    vm: AdminViewModel,
    p: AdminProject,
    typed: String,
    onRemoved: (String) -> Unit,
) = withContext(NonCancellable) {
    // As with an account: the live reload may drop the section that started this, so the flow
    // runs to its end regardless.
    val r = vm.repo.removeProject(p.id, typed)
    // onRemoved runs only after the removal and the reload both finish.
    vm.reloadAll()
    onRemoved(
        "Projeto ${p.name} removido. Sai do Inbox de vez em ${vm.formatDate(r.purgeAt)}.",
    )
}
