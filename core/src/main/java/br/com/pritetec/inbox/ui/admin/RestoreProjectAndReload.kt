/*
 * Restores a removed project by id, then reloads; if restoring throws, nothing reloads.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.RemovedProject

internal suspend fun restoreProjectAndReload(vm: AdminViewModel, p: RemovedProject) {
    vm.repo.restoreProject(p.id)
    vm.reloadAll()
}
