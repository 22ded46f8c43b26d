/*
 * Renders the body of a tool tab. Each ToolKind maps to an icon and to a screen, and the screen
 * sits inside a Chrome font area that supplies a close callback through LocalToolClose. The Admin
 * tab also owns an AdminViewModel and a FormEditHost. It copies the host's dirty flag into
 * vm.tools and registers a close guard that opens a confirm dialog instead of closing while edits
 * are pending. Confirming the dialog closes the tab, with a second argument of true.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.ui.MyAccountScreen
import br.com.pritetec.inbox.ui.admin.AdminScreen
import br.com.pritetec.inbox.ui.admin.AdminViewModel
import br.com.pritetec.inbox.ui.admin.FormEditHost
import br.com.pritetec.inbox.ui.admin.LocalFormEdits
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.LocalToolClose
import br.com.pritetec.inbox.ui.settings.AppearanceScreen
import br.com.pritetec.inbox.ui.settings.ShortcutsScreen
import br.com.pritetec.inbox.ui.settings.TemplateHelpScreen

/** Ícone por tipo de ferramenta. */
val ToolKind.icon: FaGlyph
    get() = when (this) {
        ToolKind.Outbox -> FaGlyph.InboxOut
        ToolKind.Admin -> FaGlyph.UserGear
        ToolKind.Appearance -> FaGlyph.TextSize
        ToolKind.MyAccount -> FaGlyph.CircleUser
        ToolKind.Shortcuts -> FaGlyph.Keyboard
        ToolKind.TemplateHelp -> FaGlyph.CircleQuestion
        ToolKind.AiReplies -> FaGlyph.Sparkles
        // Help uses the same glyph as TemplateHelp, so the two kinds show the same icon.
        ToolKind.Help -> FaGlyph.CircleQuestion
    }

/** Corpo de uma aba de ferramenta. */
@Composable
fun ToolTabContent(vm: MainViewModel, tab: ToolTab) {
    // The same lambda goes to LocalToolClose and to the narrow-window X button, so both close this
    // tab's kind.
    val close = { vm.tools.close(tab.kind) }
    AreaBox(vm, FontArea.Chrome, Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalToolClose provides close) {
            Column(Modifier.fillMaxSize()) {
                // Em janelas estreitas, as abas de ajuda mostram apenas um "X" alinhado ao topo.
                val isHelpTab = tab.kind == ToolKind.Help || tab.kind == ToolKind.TemplateHelp
                if (isHelpTab && LocalNarrowWindow.current) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(end = 8.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        IconAction(FaGlyph.Xmark, "Fechar aba", onClick = close)
                    }
                }
                // weight(1f) gives the tool body all the height left after the optional close row.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) { ToolBody(vm, tab) }
            }
        }
    }
}

/** Conteúdo da ferramenta conforme o tipo da aba, sem a faixa de título. */
@Composable
private fun ToolBody(vm: MainViewModel, tab: ToolTab) {
    when (tab.kind) {
        ToolKind.Outbox -> OutboxScreen(vm)
        ToolKind.Admin -> AdminTab(vm, tab)
        ToolKind.Appearance -> AppearanceScreen(vm.app.device)
        // MyAccount reports its dirty state through a callback, while Admin gets its dirty state
        // from FormEditHost.
        ToolKind.MyAccount -> MyAccountScreen(vm.app, vm.platform, onDirty = { vm.tools.setDirty(ToolKind.MyAccount, it) })
        ToolKind.Shortcuts -> ShortcutsScreen(vm.app.shortcuts)
        ToolKind.TemplateHelp -> TemplateHelpScreen()
        ToolKind.AiReplies -> AiRepliesScreen(vm)
        ToolKind.Help -> HelpScreen(vm)
    }
}

/** A aba Admin: cria o `AdminViewModel`, registra a aba como "dirty" enquanto houver edição de formulário pendente,
 *  e segura o fechamento com um diálogo quando isso acontecer. */
@Composable
private fun AdminTab(vm: MainViewModel, tab: ToolTab) {
    val scope = rememberCoroutineScope()
    // remember has no keys, so the view model lives as long as this composition. Its scope comes
    // from rememberCoroutineScope, so its coroutines are cancelled when the tab leaves
    // composition.
    val adminVm = remember { AdminViewModel(vm.app, scope, { vm.platform.formatDateTime(it) }, vm.platform) }
    val formEdits = remember { FormEditHost() }
    var showConfirm by remember { mutableStateOf(false) }
    // Keyed on adminVm, so load runs once for each view model instance, not on every
    // recomposition.
    LaunchedEffect(adminVm) { adminVm.load() }
    val dirty = formEdits.dirty
    // The effect restarts each time the flag flips, so vm.tools always receives the latest true or
    // false value.
    LaunchedEffect(dirty) { vm.tools.setDirty(ToolKind.Admin, dirty) }
    DisposableEffect(formEdits) {
        // The guard returns true to block the close after it raises the dialog, and returns false
        // to let the close go ahead when nothing is pending.
        vm.tools.guardClose(ToolKind.Admin) { if (formEdits.dirty) { showConfirm = true; true } else false }
        // Passing null removes the guard on disposal, so the guard no longer points at this tab's
        // FormEditHost.
        onDispose { vm.tools.guardClose(ToolKind.Admin, null) }
    }
    CompositionLocalProvider(LocalFormEdits provides formEdits) {
        // A new tab.revision throws away and rebuilds AdminScreen's own remembered state. adminVm
        // and formEdits sit outside the key, so they are kept.
        key(tab.revision) {
            AdminScreen(adminVm, onClose = { vm.tools.close(ToolKind.Admin) }, target = tab.admin, onOpenThread = vm::openThread)
        }
    }
    // Dismissing the dialog only hides it, so the tab and its unsaved edits stay open.
    if (showConfirm) {
        ConfirmDialog(
            "Descartar as alterações?",
            "Descartar e fechar",
            onConfirm = { showConfirm = false; vm.tools.close(ToolKind.Admin, true) },
            onDismiss = { showConfirm = false },
            "Há alterações não salvas. Fechar a aba descarta essas alterações.",
        )
    }
}
