/*
 * Restores a removed account by id, then reloads; if restoring throws, nothing reloads.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.RemovedAccount

internal suspend fun restoreAccountAndReload(vm: AdminViewModel, a: RemovedAccount) {
    vm.repo.restoreAccount(a.id)
    vm.reloadAll()
}
