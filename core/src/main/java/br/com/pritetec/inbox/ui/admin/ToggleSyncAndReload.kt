/*
 * Flips the account's sync flag through a patch holding only that field, then reloads admin data.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.AccountPatch
import br.com.pritetec.inbox.api.AccountSettings

internal suspend fun toggleSyncAndReload(vm: AdminViewModel, settings: AccountSettings) {
    vm.repo.patchAccount(settings.id, AccountPatch(syncEnabled = !settings.syncEnabled))
    vm.reloadAll()
}
