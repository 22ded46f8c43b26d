/*
 * Admin screen that creates or edits a user: profile fields, password, the superadmin and disabled
 * flags, per-project roles, and a read-only list of the user's personal accounts. UserForm holds
 * all edit state in remember(u) slots, so opening a different user resets every field. Each edit
 * goes through mark(), which sets edited and clears saved; SaveActions uses both. ProjectRoles
 * never mutates the roles map; it hands a whole new map back through onChange. On save the map
 * becomes a Membership list and vm.saveUser runs inside the form runner.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AdminUser
import br.com.pritetec.inbox.api.Membership
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/** Usuário (admin): dados em si + papéis por projeto. */
@Composable
fun UserForm(
    vm: AdminViewModel,
    u: AdminUser?,
    onSaved: (Long) -> Unit,
    onCancel: () -> Unit,
) {
    val runner = rememberFormRunner()
    // Keyed on u, so these slots reinitialise when another user is passed in; a null u (new user)
    // starts every text field empty.
    var name by remember(u) { mutableStateOf(u?.name ?: "") }
    var email by remember(u) { mutableStateOf(u?.email ?: "") }
    var jobTitle by remember(u) { mutableStateOf(u?.jobTitle ?: "") }
    // Starts blank even when editing, so the current password is never shown and is sent as
    // whatever was typed.
    var password by remember(u) { mutableStateOf("") }
    var superadmin by remember(u) { mutableStateOf(u?.isSuperadmin ?: false) }
    var disabled by remember(u) { mutableStateOf(u?.disabled ?: false) }
    // Maps project id to its permissions; if u.projects repeats a project id, associate keeps the
    // last entry.
    var roles by remember(u) {
        mutableStateOf((u?.projects ?: emptyList()).associate {
            it.projectId to MemberPerms.of(it.role, it.permissions, it.custom)
        })
    }
    var canPersonal by remember(u) { mutableStateOf(u?.canAddPersonalAccounts ?: false) }

    // Toda edição (papéis, dados, senha…) avisa que há algo para salvar.
    var saved by remember(u) { mutableStateOf(false) }
    var edited by remember(u) { mutableStateOf(false) }
    // Clearing saved here means a success banner from an earlier save disappears on the next edit.
    fun mark() { saved = false; edited = true }

    // Compares the session user's id with the edited user's id to lock the self-protecting
    // checkboxes below.
    val me = vm.app.session.user?.id == u?.id

    Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
        PageHeader(u?.name ?: "Novo usuário", u?.email ?: "Acesso ao WeS Inbox", FaGlyph.User)

        SectionCard("Dados", icon = FaGlyph.User) {
            Field("Nome", name, { name = it; mark() })
            Field("E-mail (login)", email, { email = it; mark() })
            Field("Cargo (vai na assinatura)", jobTitle, { jobTitle = it; mark() })
        }

        SectionCard("Acesso", icon = FaGlyph.Key, note = if (u == null) "Senha inicial" else "Trocar a senha encerra as sessões dele") {
            Field(if (u == null) "Senha (mínimo 10 caracteres)" else "Nova senha (deixe em branco para manter)",
                password, { password = it; mark() }, password = true)
            // Não dá para tirar o próprio superadmin nem desativar a si mesmo.
            CheckRow("Superadmin (vê todos os projetos e administra o Inbox)", superadmin, { superadmin = it; mark() }, enabled = !me)
            // Only existing users can be disabled; for a new user the status sent to saveUser is
            // null.
            if (u != null) {
                CheckRow("Acesso desativado (não entra; os dados ficam)", disabled, { disabled = it; mark() }, enabled = !me)
            }
            // Hidden for superadmins, but canPersonal keeps its last value and is still passed to
            // saveUser.
            if (!superadmin) {
                CheckRow("Pode adicionar contas pessoais", canPersonal, { canPersonal = it; mark() })
            }
        }

        // Shown even for superadmins, who only get an extra notice inside the section.
        ProjectRoles(vm, roles, superadmin) { roles = it; mark() }
        u?.let { PersonalAccounts(it) }

        SaveActions(
            PendingEdit(edited, runner.busy, runner.error, saved, {
                // Built when Save is pressed, from whatever the roles map holds at that moment.
                val memberships = roles.map { (id, m) -> Membership(id, m.role, permissions = m.perms, custom = m.custom) }
                runner.run {
                    val id = vm.saveUser(
                        u, name, email, password, superadmin, canPersonal,
                        status = if (u == null) null else if (disabled) "disabled" else "active",
                        jobTitle = jobTitle,
                        memberships = memberships,
                    )
                    // Success is a non-null id only; the flags are updated before onSaved so the
                    // form shows as saved, not pending.
                    if (id != null) { saved = true; edited = false; onSaved(id) }
                }
            }, onCancel, if (u == null) "Cadastrar usuário" else "Salvar"),
            saved,
        )
    }
}

@Composable
private fun ProjectRoles(
    vm: AdminViewModel, roles: Map<Long, MemberPerms>, superadmin: Boolean,
    onChange: (Map<Long, MemberPerms>) -> Unit,
) {
    val projects = rememberAdminProjects(vm, false)
    SectionCard(
        "Projetos", icon = FaGlyph.Building,
        note = "O que ele vê e faz nas contas de cada projeto marcado",
    ) {
        if (superadmin) InfoText("Superadmin já tem todas as permissões em todos os projetos.")
        if (projects.isEmpty()) InfoText("Nenhum projeto cadastrado.")
        projects.forEach { p ->
            val m = roles[p.id]
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Checking a project adds it with the "atendente" preset; unchecking removes the
                // entry, so custom permissions are lost and re-checking starts from the preset
                // again.
                Checkbox(checked = m != null, onCheckedChange = { on ->
                    onChange(if (on) roles + (p.id to MemberPerms.preset("atendente")) else roles - p.id)
                })
                Text(p.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            }
            if (m != null) {
                // Shown only for checked projects and indented under their row; each change
                // replaces just that project's entry in the map.
                PermissionEditor(
                    m,
                    null,
                    modifier = Modifier.fillMaxWidth().padding(start = 48.dp, bottom = 8.dp),
                    onChange = { onChange(roles + (p.id to it)) },
                )
            }
        }
    }
}

@Composable
private fun PersonalAccounts(u: AdminUser) {
    SectionCard("Contas pessoais", icon = FaGlyph.Envelope,
        note = "Cadastradas por ele; o conteúdo é privado") {
        if (u.personalAccounts.isEmpty()) InfoText("Nenhuma conta pessoal.")
        u.personalAccounts.forEach {
            // Null parts are skipped, so a missing displayName shows the email alone, and both
            // present shows "name · email".
            Text(listOfNotNull(it.displayName, it.email).joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
