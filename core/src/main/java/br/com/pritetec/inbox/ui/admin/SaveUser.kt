/*
 * Saves the user form: with no existing user it creates one from the form values and memberships,
 * otherwise it patches only the changed fields and then replaces the user's projects. Form state
 * lives in Compose MutableState holders and is written back only after the API calls return, so a
 * thrown error leaves password, saved and edited untouched. On success the password is cleared,
 * saved is set, edited is reset and onSaved receives the result id.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import br.com.pritetec.inbox.api.AdminUser
import br.com.pritetec.inbox.api.Membership
import br.com.pritetec.inbox.api.UserCreate
import br.com.pritetec.inbox.api.UserPatch
import br.com.pritetec.inbox.api.createUser
import br.com.pritetec.inbox.api.patchUser
import br.com.pritetec.inbox.api.setUserProjects

/** Cria o usuário, ou envia só os campos alterados e depois os projetos. */
internal suspend fun saveUser(
    u: AdminUser?, vm: AdminViewModel, list: List<Membership>,
    onSaved: (Long) -> Unit,
    jobTitle: MutableState<String>, name: MutableState<String>, email: MutableState<String>,
    password: MutableState<String>, superadmin: MutableState<Boolean>,
    personal: MutableState<Boolean>, disabled: MutableState<Boolean>,
    saved: MutableState<Boolean>, edited: MutableState<Boolean>
) {
    // In the edit branch the block's last expression is setUserProjects, so result, and the id
    // passed to onSaved, comes from that call and not from patchUser.
    val result = if (u == null) {
        // A blank job title goes as null, and the personal-accounts flag is sent only when true.
        vm.app.api.createUser(
            UserCreate(name.value.trim(), email.value.trim(), password.value,
                jobTitle.value.trim().ifEmpty { null }, superadmin.value,
                if (personal.value) true else null, list)
        )
    } else {
        // Null marks an unchanged field: a name "Ana " trims to "Ana" and, if it equals u.name, is
        // sent as null. A null stored job title counts as empty, and an empty password keeps the
        // current one.
        vm.app.api.patchUser(u.id, UserPatch(
            name = name.value.trim().let { n -> if (n != u.name) n else null },
            email = email.value.trim().let { e -> if (e != u.email) e else null },
            password = password.value.ifEmpty { null },
            jobTitle = jobTitle.value.trim().let { j -> if (j != (u.jobTitle ?: "")) j else null },
            isSuperadmin = superadmin.value.let { s -> if (s != u.isSuperadmin) s else null },
            canAddPersonalAccounts = personal.value.let { p -> if (p != u.canAddPersonalAccounts) p else null },
            disabled = disabled.value.let { d -> if (d != u.disabled) d else null }
        ))
        vm.app.api.setUserProjects(u.id, list)
    }
    password.value = ""                      // nunca guardar a senha
    saved.value = true; edited.value = false
    onSaved(result.id)
}
