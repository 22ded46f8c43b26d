/*
 * Builds the "Minha conta" screen: an outer composable creates a form-edit host and the tool
 * screen, and an inner one holds the editable name and job title, the tab switcher and each tab's
 * content. Edits on the Dados tab become a patch from MyAccount.patch, and SaveActions registers
 * it with the host so the save and cancel actions and the dirty flag follow it. The signature tab
 * renders a preview from MyAccount.preview using the typed name and job title, so it reflects
 * edits before they are saved. The open tab can also be set from the agent screen's pending
 * sub-tab.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import br.com.pritetec.inbox.api.AuthState
import br.com.pritetec.inbox.api.User
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.ui.admin.FormEditHost
import br.com.pritetec.inbox.ui.admin.FormTab
import br.com.pritetec.inbox.ui.admin.PendingEdit
import br.com.pritetec.inbox.ui.admin.FormEditActions
import br.com.pritetec.inbox.ui.admin.SaveActions
import br.com.pritetec.inbox.ui.admin.hasNews
import br.com.pritetec.inbox.ui.admin.LocalFormEdits
import br.com.pritetec.inbox.ui.agents.AgentsSection
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.ToolScreen
import br.com.pritetec.inbox.ui.components.rememberFormRunner

// As sub-abas da tela "Minha conta".
const val MY_ACCOUNT_DATA = "dados"
const val MY_ACCOUNT_SIGNATURE = "assinatura"
/**
 * MyAccountContent's when has no branch for this key: the agents section is its else branch, so
 * any unmatched tab value also lands there.
 */
const val MY_ACCOUNT_AGENTS = "agentes"
/** Notificações. */
const val MY_ACCOUNT_NOTIFY = "notificacoes"

/** Segurança. */
const val MY_ACCOUNT_SECURITY = "seguranca"

/**
 * Minha conta: nome e cargo do usuário, a assinatura dos projetos, notificações,
 * segurança e os agentes de IA.
 */
@Composable
fun MyAccountScreen(app: AppController, platform: PlatformActions, onDirty: (Boolean) -> Unit = {}) {
    // The host is remembered across recompositions so pending edits survive them, and it is
    // provided as LocalFormEdits so that SaveActions further down registers with it.
    val host = androidx.compose.runtime.remember { FormEditHost() }
    val dirty = host.dirty
    // Keyed on the flag, so onDirty runs on first composition and then once each time the flag
    // flips, not on every recomposition.
    androidx.compose.runtime.LaunchedEffect(dirty) { onDirty(dirty) }
    androidx.compose.runtime.CompositionLocalProvider(LocalFormEdits provides host) {
        val narrow = LocalNarrowWindow.current
        // On a narrow window the edit actions are shown only when the host has news; on a wide
        // window FormEditActions is always shown.
        ToolScreen("Minha conta", FaGlyph.CircleUser, actions = { if (narrow && !host.hasNews()) Unit else FormEditActions(host) }) {
        MyAccountContent(app, platform)
    }
    }
}

@Composable
private fun MyAccountContent(app: AppController, platform: PlatformActions) {
    val session by app.session.state.collectAsState()
    // user is null whenever the session is not LoggedIn; the fields then start empty and the patch
    // is computed with a null user.
    val user = (session as? AuthState.LoggedIn)?.user
    // Chaveadas no nome e no cargo do usuário: recarregam quando eles mudam.
    var name by androidx.compose.runtime.remember(user?.name) { androidx.compose.runtime.mutableStateOf(user?.name ?: "") }
    var jobTitle by androidx.compose.runtime.remember(user?.jobTitle) { androidx.compose.runtime.mutableStateOf(user?.jobTitle ?: "") }
    // Set to true only after patchMe returns inside the runner, and cleared by any keystroke in
    // either field.
    var saved by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // A aba pode vir aberta pelo atalho do agente de IA.
    var tab by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(MY_ACCOUNT_DATA) }
    val subTab by app.agentScreen.subTab.collectAsState()
    // Runs again whenever subTab emits; a non-null result from takeSubTab replaces the open tab,
    // and a null result leaves it unchanged.
    androidx.compose.runtime.LaunchedEffect(subTab) { app.agentScreen.takeSubTab("minha-conta", 0L)?.let { tab = it } }
    val runner = rememberFormRunner()
    // Recomputed on every recomposition; a non-null patch means there is something to save, and it
    // drives both the save action and the Dados tab marker.
    val patch = MyAccount.patch(user, name, jobTitle)
    // A blank name only sets the error and never calls the API; with a non-blank name and a null
    // patch, save does nothing.
    val save = {
        when {
            name.isBlank() -> runner.error = "Informe o nome."
            patch != null -> runner.run { app.api.patchMe(patch); saved = true }
        }
    }
    // Restores the stored name and job title and clears the error, but leaves saved as it was.
    val cancel = { name = user?.name ?: ""; jobTitle = user?.jobTitle ?: ""; runner.error = null }
    SaveActions(PendingEdit(patch != null, runner.busy, runner.error, saved, save, cancel))

    // The fourth FormTab argument marks Dados while the patch is non-null.
    br.com.pritetec.inbox.ui.admin.FormTabs(listOf(
        FormTab(MY_ACCOUNT_DATA, "Dados", FaGlyph.CircleUser, patch != null),
        FormTab(MY_ACCOUNT_SIGNATURE, "Assinatura", FaGlyph.Signature),
        FormTab(MY_ACCOUNT_NOTIFY, "Notificações", FaGlyph.Envelope),
        FormTab(MY_ACCOUNT_SECURITY, "Segurança", FaGlyph.Shield),
        FormTab(MY_ACCOUNT_AGENTS, "Agentes de IA", FaGlyph.Robot),
    ), tab, { tab = it })

    // Name and job title state lives above this when, so switching tabs keeps the typed values.
    when (tab) {
        MY_ACCOUNT_NOTIFY -> NotifySection(app)
        MY_ACCOUNT_SECURITY -> SecuritySection(app, platform)
        MY_ACCOUNT_DATA -> SectionCard("Dados", glyph = FaGlyph.CircleUser, subtitle = user?.email ?: "") {
            Field("Nome", name, { name = it; saved = false })
            Field("Cargo", jobTitle, { jobTitle = it; saved = false }, hint = "Ex.: Atendimento")
            InfoText("Nome e cargo entram nas assinaturas dos projetos como {nome} e {cargo}.")
        }
        MY_ACCOUNT_SIGNATURE -> {
            // A preview monta, no cliente, a assinatura final de cada projeto
            // com o nome e o cargo digitados na aba Dados.
            SectionCard(
                "Assinatura dos projetos",
                glyph = FaGlyph.Signature,
                subtitle = "Como fica com o nome e o cargo da aba Dados",
            ) { ProjectSignaturePreview(app, user, name, jobTitle) }
        }
        else -> AgentsSection(app, platform)
    }
}

/**
 * Preview da assinatura final de um projeto escolhido por um menu: a do projeto
 * ou, sem assinatura própria, a da conta. Abre no primeiro projeto que tenha
 * assinatura própria (ou no primeiro do usuário). Muda ao vivo enquanto o
 * usuário digita nome/cargo.
 */
@Composable
private fun ProjectSignaturePreview(app: AppController, user: User?, name: String, jobTitle: String) {
    val projects by app.inbox.projects.collectAsState()
    val accounts by app.accounts.collectAsState()
    // The remember has no key, so this pick is made once: the first project with a non-blank
    // template, else the first project. If the list is empty at that moment, projectId stays null
    // until the user picks one from the menu.
    var projectId by androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf(
            projects.firstOrNull { !it.signatureTemplate.isNullOrBlank() }?.id ?: projects.firstOrNull()?.id,
        )
    }
    var menu by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    if (projects.isEmpty()) {
        InfoText("Você ainda não está em nenhum projeto.")
        return
    }
    // project is null when projectId is null or no longer in the list; the button then reads
    // "escolha" and the return below skips the preview.
    val project = projects.firstOrNull { it.id == projectId }
    Box {
        OutlinedButton(onClick = { menu = true }) { Text("Projeto: ${project?.name ?: "escolha"}") }
        AppMenu(menu, { menu = false }) {
            for (p in projects) CompactMenuItem({ Text(p.name) }, { projectId = p.id; menu = false })
        }
    }
    project ?: return
    // Rebuilt only when the project, the accounts, the name or the job title changes, so typing in
    // Dados updates the preview live.
    val preview = androidx.compose.runtime.remember(project, accounts, name, jobTitle) {
        MyAccount.preview(project, accounts, user, name, jobTitle)
    }
    // The preview below then comes from the account's signature, so this note is shown above it.
    if (project.signatureTemplate.isNullOrBlank()) Text(
        "Este projeto não tem assinatura própria: vale a da conta (Contas e projetos).",
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        color = androidx.compose.material3.MaterialTheme.colorScheme.tertiary,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
    SignaturePreview(preview)
}
