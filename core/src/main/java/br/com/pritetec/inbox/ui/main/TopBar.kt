/*
 * Builds the main window's top bar and its hamburger menu in Compose. TopBar measures the
 * available width and picks compact or full variants of the search field, the spacing and the
 * new-message button. MainMenu keeps a local open flag and hands a close lambda to helper
 * composables. Each helper item either writes a pref or opens a tool through MainViewModel, then
 * dismisses the menu. Check marks come from current pref values. Shortcut hints and the autostart
 * toggle appear only off Android, and some items are hidden on the phone layout.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.AppInfo
import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.shortcutOf
import br.com.pritetec.inbox.shortcuts.withShortcut
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction

/**
 * Text passed to the hamburger IconAction.
 */
const val MAIN_MENU_LABEL = "Menu"

@Composable
fun TopBar(vm: MainViewModel) {
    // Width-adaptive: below each threshold the search compacts, the
    // "Nova mensagem" label collapses to its icon, and spacing tightens.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Each flag compares the measured maxWidth with its own threshold, so the three
        // adaptations can switch at different widths.
        val searchCompact = maxWidth < SEARCH_FIELD_MIN_WINDOW
        val newMsgCompact = maxWidth < NEW_MESSAGE_LABEL_MIN_WINDOW
        // Very narrow windows get tighter padding and spacing.
        val veryNarrow = maxWidth < TIGHT_TOP_BAR
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .padding(horizontal = if (veryNarrow) 6.dp else 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(if (veryNarrow) 4.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MainMenu(vm)
            BrandWithStatus(vm)
            if (!veryNarrow) {
                // On very narrow windows this gap is dropped entirely. Otherwise it is 4dp before
                // a compact search and 20dp before the full field.
                Spacer(Modifier.width(if (searchCompact) 4.dp else 20.dp))
            }
            // In compact mode all flexible width goes to the spacer, which pushes the search to
            // the right. In full mode the leftover width is split 4:1 between the field and a
            // trailing spacer, with the field capped at 640dp. For example, 500dp of leftover
            // gives a 400dp field and a 100dp gap.
            if (searchCompact) {
                // Compact search pushed to the right group by a flexible spacer.
                Spacer(Modifier.weight(1f))
                GlobalSearch(vm, compact = true)
            } else {
                GlobalSearch(vm, compact = false, modifier = Modifier.weight(1f).widthIn(max = 640.dp))
                Spacer(Modifier.weight(0.25f))
            }
            OutboxPendingChip(vm) { vm.openTool(ToolKind.Outbox) }
            // The indicator supplies an argument that is forwarded to the Admin tool.
            PendingRegistrationsIndicator(vm) { vm.openTool(ToolKind.Admin, it) }
            // The label drops to the icon alone on narrow windows.
            NewMessageButton(vm, iconOnly = newMsgCompact)
            UserMenu(vm)
        }
    }
}

/** Hamburger menu: list-layout choice and housekeeping/help/quit. */
@Composable
private fun MainMenu(vm: MainViewModel) {
    // Remembered per composition; every item's close lambda resets it to false.
    var open by remember { mutableStateOf(false) }
    Box {
        IconAction(FaGlyph.Bars, MAIN_MENU_LABEL, onClick = { open = true })
        AppMenu(open, { open = false }) {
            val close = { open = false }
            // Collected inside the menu content, so it is only observed while the menu content is
            // composed.
            val phone by vm.screen.phone.collectAsState()
            // Android shows no shortcut hints beside actions.
            val hotkeys = currentPlatform() != Platform.Android
            // The list-layout choice is hidden on the phone layout.
            if (!phone) LayoutItems(vm, close)
            MenuItem(
                if (hotkeys) withShortcut("Ajuda", ShortcutAction.Help) else "Ajuda",
                FaGlyph.CircleQuestion,
            ) {
                // Each action opens its tool first and then dismisses the menu.
                vm.openTool(ToolKind.Help); close()
            }
            MenuItem("Ajuda das respostas…", FaGlyph.CircleQuestion) {
                vm.openTool(ToolKind.TemplateHelp); close()
            }
            MenuItem("Respostas da IA…", FaGlyph.Sparkles) {
                vm.openTool(ToolKind.AiReplies); close()
            }
            HorizontalDivider()
            OptionItems(vm, close, phone, hotkeys)
            // Receives the open flag so that its remembered draft list is re-read each time the
            // menu toggles.
            DraftItems(vm, open, close)
            MenuItem("Saída e envios recentes…", FaGlyph.InboxOut) {
                vm.openTool(ToolKind.Outbox); close()
            }
            MenuItem("Contas e projetos…", FaGlyph.UserGear) {
                vm.openTool(ToolKind.Admin); close()
            }
            MenuItem("Procurar atualização (versão ${AppInfo.VERSION})", FaGlyph.ArrowsRotate) {
                // Runs in the app-level scope rather than a composition scope.
                UpdateUi.checkNow(vm, vm.app.scope); close()
            }
            MenuItem(
                if (hotkeys) withShortcut("Atualizar", ShortcutAction.Refresh) else "Atualizar",
                FaGlyph.ArrowsRotate,
            ) {
                vm.refresh(); close()
            }
            HorizontalDivider()
            CompactMenuItem(
                text = { Text("Sair") },
                onClick = { close(); vm.requestQuit() },
                leadingIcon = { FaIcon(FaGlyph.PowerOff, null) },
                trailingIcon = shortcutOf(ShortcutAction.Quit).takeIf { hotkeys }?.let { label ->
                    { Text(label, style = MaterialTheme.typography.labelSmall) }
                },
            )
        }
    }
}

/** Up to eight standalone local drafts, each reopened from the menu. */
@Composable
private fun DraftItems(vm: MainViewModel, menuOpen: Boolean, close: () -> Unit) {
    // `menuOpen` is the refresh signal: the list is re-read whenever the
    // menu opens or closes.
    val drafts = remember(menuOpen) {
        // Only standalone drafts are listed; the list is cached until menuOpen changes.
        vm.app.drafts.standalone()
    }
    // Only the first eight drafts are shown. With eleven drafts, three never appear here.
    drafts.take(8).forEach { d ->
        CompactMenuItem(
            text = {
                val subject = d.payload.subject.ifBlank { "(sem assunto)" }
                Text("Rascunho: $subject", maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            onClick = { vm.openDraft(d); close() },
            leadingIcon = { FaIcon(FaGlyph.FilePen, null) },
        )
    }
    // The divider separates the drafts from the following items, and only when at least one draft
    // exists.
    if (drafts.isNotEmpty()) HorizontalDivider()
}

/** List layout choice, one checked item per layout. */
@Composable
private fun LayoutItems(vm: MainViewModel, close: () -> Unit) {
    // Reading the prefs flow recomposes the checks when the layout changes.
    vm.prefs.prefs.collectAsState().value
    // Reads the current layout straight from the prefs; the collected value above only serves to
    // trigger recomposition.
    val layout = ListLayout.of(vm.prefs)
    ListLayout.entries.forEach { option ->
        CheckedItem(option.label, layout == option) {
            // Stores the chosen option's key under "list_layout", which moves the check mark on
            // the next recomposition.
            vm.prefs.setString("list_layout", option.key); close()
        }
    }
}

/** View and notification options; some are desktop only. */
@Composable
private fun OptionItems(vm: MainViewModel, close: () -> Unit, phone: Boolean, hotkeys: Boolean) {
    // Each toggle writes the negation of the value read at composition time.
    val showViews = vm.prefs.bool("show_views", false)
    CheckedItem("Visões também em linhas na coluna de pastas", showViews) {
        vm.prefs.setBool("show_views", !showViews); close()
    }
    val minimal = vm.prefs.bool("minimal_folders", false)
    CheckedItem("Pastas minimalistas (só Entrada e Enviados)", minimal) {
        vm.prefs.setBool("minimal_folders", !minimal); close()
    }
    if (hotkeys) {
        // Not on Android.
        StartWithSystemItem(vm, close)
    }
    val paused = vm.prefs.bool("notifications_paused", false)
    CheckedItem("Pausar notificações", paused) {
        vm.prefs.setBool("notifications_paused", !paused); close()
    }
    // The early return removes the user-tab option on the phone layout only; the items above it
    // stay.
    if (phone) return
    // Not on the phone layout.
    val autoUser = vm.prefs.bool("auto_open_user_tab", false)
    CheckedItem("Abrir o painel na aba Usuário", autoUser) {
        vm.prefs.setBool("auto_open_user_tab", !autoUser); close()
    }
}

/** Desktop autostart toggle: the OS entry is the source of truth; the pref
 *  mirrors it. */
@Composable
private fun StartWithSystemItem(vm: MainViewModel, close: () -> Unit) {
    // Queries the OS on every composition rather than trusting the stored pref.
    val enabled = vm.platform.isStartWithSystem()
    CheckedItem("Iniciar com o sistema", enabled) {
        // The pref is updated only when the OS change reports success. On failure a notice is
        // shown instead, and the menu closes in either case.
        if (vm.platform.setStartWithSystem(!enabled)) {
            vm.prefs.setBool("start_with_system", !enabled)
        } else {
            vm.app.notify("Não foi possível alterar a inicialização automática.")
        }
        close()
    }
}

/**
 * Plain icon-and-label item for menu actions without a check state.
 */
@Composable
fun MenuItem(label: String, icon: FaGlyph, onClick: () -> Unit) {
    CompactMenuItem(
        text = { Text(label) },
        onClick = onClick,
        leadingIcon = { FaIcon(icon, null) },
    )
}

/** Menu item with a check reserving its width, so labels line up. */
@Composable
fun CheckedItem(label: String, checked: Boolean, onClick: () -> Unit) {
    // When unchecked, the check is drawn at alpha 0 so it still takes up its width. Its content
    // description is null in that state, so nothing is announced for the hidden mark.
    CompactMenuItem(
        text = { Text(label) },
        onClick = onClick,
        leadingIcon = {
            FaIcon(
                FaGlyph.Check, if (checked) "ligado" else null,
                modifier = Modifier.alpha(if (checked) 1f else 0f),
            )
        },
    )
}
