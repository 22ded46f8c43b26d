package br.com.pritetec.inbox.ui.main

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Estado do modal de busca. */
@Stable
class SearchState {
    var text by mutableStateOf("")
    var scope by mutableStateOf(SearchScope.Folder)
    var open by mutableStateOf(false)
    var highlight by mutableIntStateOf(-1)
    // Ações da seção ativa; em Contatos, a primeira é executada.
    var actions: List<() -> Unit> = emptyList()

    /**
     * Typing reopens the modal and resets highlight to -1.
     */
    fun edit(t: String) { text = t; open = true; highlight = -1 }
    fun choose(s: SearchScope) { scope = s; highlight = -1 }
    fun close() { open = false; highlight = -1 }
    /**
     * The scope is kept; only the text is emptied.
     */
    fun clear() { text = ""; close() }
}
