/*
 * Shows the users admin screen as a master-detail layout: a searchable list on one side and, on
 * the other, a form for the chosen user, a blank form for a new one, or an empty-state message.
 * The selected id is shared by both sides, and NEW_USER marks the new-user case. The user list is
 * fetched inside the form runner, whose error appears as a banner above the list. A successful
 * save bumps the reload counter, which fetches the list again, and selects the saved id.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AdminUser
import br.com.pritetec.inbox.api.users
import br.com.pritetec.inbox.ui.components.EmptyState
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ListHeading
import br.com.pritetec.inbox.ui.components.MasterDetail
import br.com.pritetec.inbox.ui.components.NavItem
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.ScrollArea
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/** Id de seleção que abre o formulário de um novo usuário. */
const val NEW_USER: Long = -1

@Composable
fun UsersPane(vm: AdminViewModel) {
    val runner = rememberFormRunner()
    var list by remember { mutableStateOf<List<AdminUser>>(emptyList()) }
    var selected by remember { mutableStateOf<Long?>(null) }
    // Used only as an effect key; incrementing it restarts the fetch below.
    var reload by remember { mutableIntStateOf(0) }
    var filter by remember { mutableStateOf("") }

    val live = liveReloadKey(vm.app, "users")
    // Reruns whenever the reload counter or the live key for "users" changes, replacing the whole
    // list with the fetched one.
    LaunchedEffect(reload, live) { runner.run { list = vm.app.api.users() } }

    MasterDetail(
        selected,
        list = {
            ListHeading("Usuários", list.size)
            FilledTonalButton(
                onClick = { selected = NEW_USER },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            ) { FaIcon(FaGlyph.Plus, null); Spacer(Modifier.width(4.dp)); Text("Novo usuário") }
            Field(label = "Procurar", value = filter, onChange = { filter = it })
            runner.error?.let { ResultBanner(it, ok = false) }
            ScrollArea(modifier = Modifier.weight(1f)) {
                // A blank filter keeps every user; otherwise the trimmed text is matched
                // case-insensitively against name and email joined by a space, so "ana" matches a
                // user named "Ana Lima".
                val shown = list.filter {
                    filter.isBlank() ||
                        (it.name + " " + it.email).contains(filter.trim(), ignoreCase = true)
                }
                shown.forEach { u ->
                    val sub = buildString {
                        append(u.email)
                        if (u.isSuperadmin) append(" · superadmin")
                        if (u.disabled) append(" · desativado")
                    }
                    NavItem(
                        title = u.name,
                        selected = selected == u.id,
                        onClick = { selected = u.id },
                        icon = if (u.disabled) FaGlyph.Lock else FaGlyph.User,
                        subtitle = sub,
                    )
                }
            }
        },
        detail = {
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // Copied into a local value so the null check smart-casts; a delegated state
                // property cannot be smart-cast.
                val sel = selected
                if (sel != null) {
                    // The lookup runs for NEW_USER too; when no listed user has that id, the form
                    // receives null and works as a blank form.
                    val editing = sel != NEW_USER
                    val u = list.find { it.id == sel }
                    // Covers a selected id that is missing from the current list.
                    if (editing && u == null) {
                        InfoText("Usuário não encontrado.")
                    } else {
                        // Cancel clears the selection and returns to the empty state.
                        UserForm(
                            vm = vm,
                            u = u,
                            onSaved = { id -> reload++; selected = id },
                            onCancel = { selected = null },
                        )
                    }
                } else {
                    EmptyState(
                        FaGlyph.UserGear, "Usuários",
                        "Cadastre quem vai atender e escolha os projetos de cada um. " +
                            "Contas pessoais cada usuário cadastra as suas.",
                    )
                }
            }
        },
    )
}
