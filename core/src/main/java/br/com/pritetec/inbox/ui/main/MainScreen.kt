package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.EmptyState
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.labels.LabelDialogs
import br.com.pritetec.inbox.ui.media.MediaViewerDialog
import br.com.pritetec.inbox.ui.reader.MailExtrasDialogs
import br.com.pritetec.inbox.ui.settings.LocalOpenTemplateHelp
import br.com.pritetec.inbox.ui.theme.fontAreaFocus

/** Tela principal: barras e abas de cima, corpo e diálogos. */
@Composable
fun MainScreen(vm: MainViewModel) {
    // `LocalOpenTemplateHelp` vale para toda a tela: abre a ajuda de modelos como ferramenta.
    CompositionLocalProvider(LocalOpenTemplateHelp provides { vm.openTool(ToolKind.TemplateHelp) }) {
        ProvideFieldActions(vm) {
            MainLayout(vm)
        }
    }
    // Placed outside the provider, so these dialogs do not get `LocalOpenTemplateHelp` or the
    // field actions.
    QuitConfirmation(vm)
    MediaViewerDialog(vm)
    // Alertas de novidade e aviso de versão nova ficam na raiz, por cima de qualquer corpo.
    NewMailAlerts(vm)
    UpdateCheckOnOpen(vm)
}

@Composable
private fun MainLayout(vm: MainViewModel) {
    // Computed once here and shared by the editor tab and the main columns.
    val widths = rememberColumnWidths(vm.app.device)

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().fontAreaFocus({ vm.screen.stepFont(it) }) {
                vm.screen.focusArea(FontArea.Chrome)
            },
        ) {
            TopBar(vm)
            AuthBlockedBar(vm) { vm.openTool(ToolKind.Admin, it) }
            UpdateBar(vm)
            EditorTabBar(vm)
            HorizontalDivider()
        }

        val activeTab by vm.composer.collectAsState()
        val activeTool by vm.tools.active.collectAsState()
        val toolTabs by vm.tools.tabs.collectAsState()
        // Delegated `by` properties can't be smart-cast, so the tab is copied to a plain local
        // before the null check below.
        val tab = activeTab
        // Null when the active kind has no open tab, so a stale active kind falls through to the
        // other bodies.
        val tool = toolTabs.firstOrNull { it.kind == activeTool }

        // `accountsLoaded` separa "ainda carregando" de "não há nenhuma conta".
        val accounts by vm.app.accounts.collectAsState()
        val loaded by vm.app.inbox.accountsLoaded.collectAsState()
        // Sem nenhuma conta cadastrada, abre a administração para cadastrar a primeira.
        LaunchedEffect(loaded, accounts.isEmpty()) {
            // Keyed on the two conditions, so this reruns only when they change. A later change in
            // the account list does not reopen admin while it stays non-empty.
            if (loaded && accounts.isEmpty()) vm.openTool(ToolKind.Admin)
        }

        when {
            // Order sets precedence: an open tool covers the editor tab, which covers the
            // empty-account notice and the columns.
            tool != null -> ToolTabContent(vm, tool)
            tab != null -> EditorTabContent(vm, tab, widths)
            loaded && accounts.isEmpty() -> NoAccountsYet(vm)
            else -> MainColumns(vm, widths)
        }
    }
}

/** Os diálogos que a raiz resolve por cima de qualquer corpo: saída, fechar rascunho, bloqueios, etiquetas, extras e exclusão. */
@Composable
private fun QuitConfirmation(vm: MainViewModel) {
    val quitPending by vm.quitConfirm.collectAsState()
    // Null means no quit is pending. `n` is the count of queued sends.
    quitPending?.let { n ->
        ConfirmDialog(
            "Sair do WeS Inbox?",
            "Sair mesmo assim",
            { vm.confirmQuit(true) },
            { vm.confirmQuit(false) },
            "Há $n envio(s) na fila. Sair mesmo assim? Eles continuam na próxima vez que o app abrir.",
        )
    }
    CloseDraftDialog(vm)
    BlockDialogs(vm)
    LabelDialogs(vm)
    MailExtrasDialogs(vm)

    // A exclusão definitiva pede confirmação antes de ser feita.
    val deleting by vm.actions.confirmDelete.collectAsState()
    val deleteNote by vm.actions.deleteNote.collectAsState()
    // The title counts the ids awaiting deletion. Null hides the dialog.
    deleting?.let { ids ->
        ConfirmDialog(
            "Excluir definitivamente ${ListActions.conversations(ids.size)}?",
            "Excluir definitivamente",
            { vm.actions.answerDelete(true) },
            { vm.actions.answerDelete(false) },
            deleteNote,
            destructive = true,
        )
    }
}

@Composable
private fun NoAccountsYet(vm: MainViewModel) {
    EmptyState(FaGlyph.Envelope, "Nenhuma caixa de e-mail ainda", "Cadastre uma conta pessoal ou um projeto para começar.") {
        Button(onClick = { vm.openTool(ToolKind.Admin) }) { Text("Cadastrar uma conta") }
    }
}
