package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.Account
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A alternância de [MainSpace] e o estado associado — ativo, recolhidos e clique duplo.
 * Toca o [MainViewModel] para selecionar tabs e contas, mas não conhece componente nenhum.
 */
class SpaceSwitch(private val vm: MainViewModel) {

    private val _chosen = MutableStateFlow<MainSpace?>(null)
    val chosen: StateFlow<MainSpace?> = _chosen.asStateFlow()

    private var lastClick: Pair<MainSpace, Long>? = null

    fun select(space: MainSpace) {
        _chosen.value = space
        // Ao trocar de área, limpa a tab selecionada.
        vm.selectTab(null)
        // Manter a seleção dentro do espaço: se a pasta selecionada for de uma conta de
        // outro espaço, leva para o inbox da primeira conta do espaço que acabou de abrir.
        val mine = vm.app.accounts.value.filter { space.owns(it) }
        val sel = vm.list.value.selection
        if (sel is Selection.Folder && mine.none { it.id == sel.accountId }) {
            // Only the first account is checked; if it has no inbox, the old selection stays.
            val inbox = mine.firstOrNull()?.folders?.firstOrNull { it.specialUse == "inbox" }
                ?: return
            vm.select(folderSelection(mine.first(), inbox))
        }
    }

    // ── Recolhidos (guardados no device) ────────────────────────────
    /** Chaves das contas ("a<id>") e projetos ("p<id>") recolhidos. */
    val collapsed: StateFlow<Set<String>> get() = vm.app.device.collapsed

    private fun updateCollapsed(change: (Set<String>) -> Set<String>) {
        vm.app.device.setCollapsed(change(vm.app.device.collapsed.value))
    }

    fun toggle(key: String) = updateCollapsed { if (key in it) it - key else it + key }

    /** Recolhe tudo (todas as contas e projetos) ou expande tudo, num toggle só. */
    fun toggleAll(space: MainSpace) {
        val mine = vm.app.accounts.value.filter { space.owns(it) }
        val keys = mine.map { "a${it.id}" } +
            mine.mapNotNull { it.projectId }.distinct().map { "p$it" }
        // This expands only when every key is already collapsed; a mixed state collapses
        // everything. For example, accounts 1 and 2 in project 7 give a1, a2 and p7.
        updateCollapsed { c -> if (keys.all { it in c }) c - keys.toSet() else c + keys }
    }

    /**
     * Clique em um espaço: seleciona-o; dois cliques no mesmo espaço dentro de
     * [DOUBLE_CLICK_MS] recolhem ou expandem tudo.
     */
    fun click(space: MainSpace, nowMs: Long) {
        val last = lastClick
        lastClick = space to nowMs
        // The window is inclusive, so clicks exactly 400 ms apart still count as a double click.
        if (last != null && last.first == space && nowMs - last.second <= DOUBLE_CLICK_MS) {
            // Cleared so that a third quick click starts a new pair instead of toggling again.
            lastClick = null
            toggleAll(space)
        }
        // This also runs after a double click, so the space is still chosen after the toggle.
        select(space)
    }

    /** Escolhe o espaço que contém a conta dada, se ela existir. */
    fun follow(accountId: Long) {
        val acc = vm.app.accounts.value.firstOrNull { it.id == accountId } ?: return
        // first throws if no space owns the account.
        _chosen.value = MainSpace.entries.first { it.owns(acc) }
    }

    private companion object {
        const val DOUBLE_CLICK_MS = 400L
    }
}
