package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.shortcuts.ShortcutAction

// Área visada por cada atalho de coluna.
private val COLUMN_AREAS = mapOf(
    ShortcutAction.FocusFolders to FontArea.Folders,
    ShortcutAction.FocusList to FontArea.List,
    ShortcutAction.FocusReader to FontArea.Content,
    ShortcutAction.CycleSidePanel to FontArea.Side,
)

// Atalho de coluna: tira a aba aberta da frente e foca a área. Devolve `false`
// se o atalho não é de coluna.
fun columnShortcut(vm: MainViewModel, action: ShortcutAction): Boolean {
    val area = COLUMN_AREAS[action] ?: return false
    // Only a composer or tool tab in front is cleared, so the targeted column becomes visible.
    // Otherwise the current selection stays.
    if (vm.composer.value != null || vm.tools.active.value != null) vm.selectTab(null)
    vm.screen.focusArea(area)
    when (action) {
        ShortcutAction.FocusFolders -> {
            // Estreito, o painel é gaveta deslizante — abrir de verdade.
            if (vm.screen.phone.value) vm.screen.setFoldersOpen(true)
            else vm.app.device.setFolderColumnOpen(true)
            // The request is sent after the panel is opened, so the folders column exists when it
            // is focused.
            vm.screen.request(UiRequest.FocusFolders)
        }
        // Em painel único, o fio aberto esconde a lista — o atalho a traz à frente.
        ShortcutAction.FocusList -> {
            // Closing is skipped when no thread is open, so the list's current state is kept.
            if (vm.screen.singlePane.value && vm.reader.value.threadId != null) vm.closeThread()
            vm.screen.request(UiRequest.FocusList)
        }
        // With no conversation view, only the area focus above takes effect.
        ShortcutAction.FocusReader -> vm.platform.conversationView?.focus()
        else -> vm.sideSize.cycle()
    }
    return true
}
