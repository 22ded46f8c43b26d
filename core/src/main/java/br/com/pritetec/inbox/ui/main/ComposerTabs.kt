package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.ui.composer.ComposerViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// Abas de escrita abertas e qual delas está ativa.
class ComposerTabs {
    private val _tabs = MutableStateFlow<List<ComposerViewModel>>(emptyList())
    val tabs: StateFlow<List<ComposerViewModel>> = _tabs.asStateFlow()

    private val _active = MutableStateFlow<ComposerViewModel?>(null)
    val active: StateFlow<ComposerViewModel?> = _active.asStateFlow()

    fun forThread(threadId: Long) = _tabs.value.firstOrNull { it.state.value.threadId == threadId }

    // Aba pelo uuid do rascunho.
    fun of(clientUuid: String) = _tabs.value.firstOrNull { it.state.value.clientUuid == clientUuid }

    // Nova aba; com `activate`, já vira a ativa. Devolve a própria aba.
    fun add(c: ComposerViewModel, activate: Boolean = true): ComposerViewModel {
        _tabs.update { it + c }
        if (activate) select(c.state.value.clientUuid)
        return c
    }

    // Troca a aba ativa, desmarcando a anterior e marcando a nova.
    fun select(clientUuid: String?) {
        // An unknown or null uuid resolves to null, which leaves no tab active.
        val next = clientUuid?.let(::of)
        val prev = _active.value
        // Reselecting the current tab does nothing, so its `active` flag is not cleared and set
        // again.
        if (prev === next) return
        prev?.setActive(false)
        _active.value = next
        next?.setActive(true)
    }

    // A aba que já existe ganha foco e é devolvida.
    fun focus(c: ComposerViewModel): ComposerViewModel {
        select(c.state.value.clientUuid)
        return c
    }

    // Fecha a aba e a tira da lista.
    fun close(c: ComposerViewModel) {
        c.closeTab()
        removed(c)
    }

    // A aba que espera a resposta "salvar ou descartar?".
    private val _closing = MutableStateFlow<ComposerViewModel?>(null)
    val closing: StateFlow<ComposerViewModel?> = _closing.asStateFlow()

    // Sem falha de envio e já na fila ou sem conteúdo: fecha direto. Senão foca e pergunta.
    fun requestClose(c: ComposerViewModel) {
        // A failed send always asks, even when the draft is queued or empty.
        if (!c.sendFailed() && (c.queued || !c.hasContent())) return close(c)
        focus(c)
        _closing.value = c
    }

    fun answerClose(choice: CloseChoice) {
        // Without a pending question the answer is ignored. The question is cleared before acting,
        // so the dialog goes away whatever the choice.
        val c = _closing.value ?: return
        _closing.value = null
        when (choice) {
            CloseChoice.Save -> close(c)
            CloseChoice.Discard -> c.discard()
            CloseChoice.Keep -> Unit
        }
    }

    /**
     * This returns true whenever a tab was active, even if closing it now waits for an answer.
     */
    fun closeActive(): Boolean {
        val active = _active.value ?: return false
        requestClose(active)
        return true
    }

    // Tira a aba da lista; se era a ativa, ativa a vizinha.
    fun removed(c: ComposerViewModel) {
        val list = _tabs.value
        val i = list.indexOf(c)
        // A tab not in the list is ignored, so removing it twice is harmless.
        if (i < 0) return
        _tabs.value = list - c
        if (_active.value === c) {
            c.setActive(false)
            // Clearing `_active` first means `select` sees a change, and the removed tab is not
            // marked again.
            _active.value = null
            // The left neighbour in the old list wins, then the right one. Removing A from [A, B]
            // selects B, and removing the last tab leaves none active.
            val neighbor = list.getOrNull(i - 1)?.takeIf { it !== c } ?: list.getOrNull(i + 1)
            select(neighbor?.state?.value?.clientUuid)
        }
    }
}
