/*
 * Merges the server fields, display name, signature and look changes into one patch, sends it,
 * then reloads admin data and marks the form saved.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AccountSettings

internal suspend fun saveAccountForm(
    signature: AccountSignatureForm,
    settings: AccountSettings,
    fields: ServerFields,
    look: LookForm,
    vm: AdminViewModel,
    displayName: MutableState<String>,
    saved: MutableState<Boolean>,
) {
    val patch = signature.applyTo(
        accountPatch(settings, displayName.value, fields),
    ).copy(look = look.patchIfChanged())
    // An empty patch throws here, before any request.
    require(!patch.isEmpty) { "Nada mudou." }
    vm.repo.patchAccount(settings.id, patch)
    fields.password = ""
    vm.reloadAll()
    saved.value = true
}
