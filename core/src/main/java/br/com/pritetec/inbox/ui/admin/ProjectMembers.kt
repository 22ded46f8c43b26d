package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.ProjectMember
import br.com.pritetec.inbox.api.projectMembers
import br.com.pritetec.inbox.api.removeProjectMember
import br.com.pritetec.inbox.data.permissionSet
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.rememberFormRunner

// Membros do projeto e o que cada um pode fazer. A permissão é por projeto, e
// quem não tem "members" nem chega aqui.

/**
 * O usuário mexe nos membros do projeto. Superadmin sempre; os demais só com
 * "members" entre as permissões que têm no projeto.
 */
fun canSeeMembers(vm: AdminViewModel, projectId: Long): Boolean {
    if (vm.isSuperadmin) return true
    // A project missing from the list grants no permissions, so only a superadmin passes.
    val project = vm.app.inbox.projects.value.find { it.id == projectId }
    val set = project?.permissionSet()
    return set != null && "members" in set
}

/**
 * Os membros do projeto, a inclusão e a permissão por membro.
 */
@Composable
fun ProjectMembersSection(vm: AdminViewModel, projectId: Long) {
    // Bumped after every add, save or removal so the effect below reloads the list.
    var reload by remember { mutableIntStateOf(0) }
    // buscado no servidor. Por projeto: ao trocar de projeto o carregamento
    // recomeça e a lista anterior some.
    val membersState = remember(projectId) { mutableStateOf<List<ProjectMember>?>(null) }
    val members = membersState.value
    val loadErrorState = remember(projectId) { mutableStateOf<String?>(null) }
    val loadError = loadErrorState.value

    // Runs again when the project changes or when reload is bumped. On failure the previous list
    // stays on screen, with the error shown above it.
    LaunchedEffect(projectId, reload) {
        runCatching { vm.app.api.projectMembers(projectId) }
            .onSuccess { membersState.value = it; loadErrorState.value = null }
            .onFailure { loadErrorState.value = ErrorMessages.forReading(it) }
    }

    // Teto do editor de membro: o superadmin não tem; os demais, as permissões
    // que têm no projeto (nenhuma, se o projeto não está na lista).
    val limit = if (vm.isSuperadmin) null
        else vm.app.inbox.projects.value.find { it.id == projectId }
            ?.permissionSet().orEmpty()
    // With no session user, no row counts as the user's own.
    val me = vm.app.session.user?.id
    SectionCard(
        "Membros",
        icon = FaGlyph.UserGear,
        subtitle = "Quem vê as contas do projeto e o que cada um pode fazer",
    ) {
        // The error is shown above the form and the list, whether or not an earlier list is still
        // loaded.
        loadError?.let { ErrorText(it) }
        AddMember(vm, projectId, limit) { reload++ }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // Null means nothing has loaded yet. An empty list is a real answer and gets its own
        // message.
        if (members == null) {
            InfoText("Carregando…")
            // Only the list waits for loading. The inclusion form above is already usable.
            return@SectionCard
        }
        if (members.isEmpty()) InfoText(
            "Nenhum membro: só o superadmin vê este projeto.",
        )
        // Shared by every row, so each row reloads the same list and uses the same limit.
        val ctx = MemberCtx(projectId, limit) { reload++ }
        members.forEach { m ->
            // A linha do próprio usuário fica travada; com teto, também a de
            // quem tem alguma permissão fora dele.
            val mine = me != null && m.userId == me
            // A non-superadmin can't edit anyone who holds a permission they don't have
            // themselves. With a null limit (superadmin), only the user's own row is locked.
            val locked = mine || (limit != null && m.permissions.any { it !in limit })
            MemberRow(vm, ctx, m, locked)
        }
    }
}

/**
 * Inclui no projeto, pelo e-mail, um usuário que já tem conta, com as
 * permissões escolhidas.
 */
@Composable
private fun AddMember(
    vm: AdminViewModel,
    projectId: Long,
    limit: Set<String>?,
    onDone: () -> Unit,
) {
    val form = rememberFormRunner()
    val email = remember { mutableStateOf("") }
    // começa em "leitura"
    val permissions = remember {
        mutableStateOf(MemberPerms.of("leitura", null, false))
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Incluir membro", style = MaterialTheme.typography.titleSmall)
        Field(
            "E-mail de quem já tem acesso ao WeS Inbox",
            email.value,
            { email.value = it },
        )
        PermissionEditor(permissions.value, limit, onChange = { permissions.value = it })
        form.error?.let { error -> ResultBanner(error, false) }
        FilledTonalButton(
            enabled = email.value.isNotBlank() && !form.busy,
            onClick = {
                form.run {
                    // Surrounding spaces are dropped. The button stays disabled while the field is
                    // blank. The list reloads only if the call returns without throwing, so a
                    // failed inclusion doesn't reload it.
                    vm.addProjectMemberAndClear(projectId, onDone, permissions, email)
                }
            },
        ) { Text(if (form.busy) "Incluindo…" else "Incluir no projeto") }
    }
}

/** O projeto, o teto do editor e o recarregar, comuns a todas as linhas. */
private data class MemberCtx(
    val projectId: Long,
    val limit: Set<String>?,
    val onDone: () -> Unit,
)

/** Uma linha de membro: o usuário, o papel atual e o editor de permissões. */
@Composable
private fun MemberRow(vm: AdminViewModel, ctx: MemberCtx, m: ProjectMember, locked: Boolean) {
    val projectId = ctx.projectId
    val limit = ctx.limit
    val onDone = ctx.onDone
    val form = rememberFormRunner()
    /**
     * Keyed on the member, so when a reload brings a different m, the editor closes and drops
     * unsaved changes.
     */
    val open = remember(m) { mutableStateOf(false) }
    /**
     * Starts from the server's values. Edits stay local until Salvar is pressed.
     */
    val savedPerms = remember(m) { MemberPerms.of(m.role, m.permissions, m.custom) }
    val permissions = remember(m) {
        mutableStateOf(
            savedPerms,
        )
    }

    val confirmRemove = remember { mutableStateOf(false) }
    /**
     * A member with no name is shown by e-mail, in the title and in the removal dialog.
     */
    val name = m.name.ifBlank { m.email }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyMedium)
            Text(
                listOfNotNull(
                    m.email,
                    savedPerms.label,
                    if (m.disabled) "desativado" else null,
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // linha travada não abre o editor nem deixa tirar o membro
        if (!locked) TextButton(onClick = { open.value = !open.value }) {
            Text(if (open.value) "Fechar" else "Mudar")
        }
    }
    if (!open.value) return
    Column(
        Modifier.padding(start = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        PermissionEditor(permissions.value, limit, onChange = { permissions.value = it })
        form.error?.let { error -> ResultBanner(error, false) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilledTonalButton(
                enabled = !form.busy,
                onClick = {
                    form.run {
                        // Reloads only after the update returns.
                        vm.setProjectMemberPerms(projectId, m, onDone, permissions)
                    }
                },
                content = {
                    Text("Salvar")
                },
            )
            TextButton(
                enabled = !form.busy,
                onClick = { confirmRemove.value = true },
                content = {
                    Text("Tirar do projeto")
                },
            )
        }
    }
    if (confirmRemove.value) ConfirmDialog(
        title = "Tirar $name do projeto?",
        confirmLabel = "Tirar",
        onConfirm = {
            confirmRemove.value = false
            form.run {
                vm.app.api.removeProjectMember(projectId, m.userId)
                // The reload brings a list without this member, and the row goes away.
                onDone()
            }
        },
        onDismiss = { confirmRemove.value = false },
        text = "Ele deixa de ver as contas e as conversas do projeto na hora. Dá para incluir de novo depois.",
        icon = FaGlyph.UserXmark,
        destructive = true,
    )
}
