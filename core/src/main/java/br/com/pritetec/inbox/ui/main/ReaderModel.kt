package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.app.launchCatching
import br.com.pritetec.inbox.data.ThreadDetails

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Dono do estado do leitor: abre, recarrega e fecha a conversa, buscando o detalhe
 * por [ThreadDetails] (cache local primeiro, servidor quando falta ou está velho).
 */
internal class ReaderModel(
    private val details: ThreadDetails,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(ReaderState())
    val state: StateFlow<ReaderState> = _state.asStateFlow()

    /** A busca em andamento da conversa aberta; trocar de conversa a cancela. */
    private var job: Job? = null

    init {
        // Detalhes buscados por outros caminhos (mudança no servidor, pré-busca) também chegam à
        // leitura, se forem da conversa aberta.
        scope.launch { details.fetched.collect { d -> update { r -> if (r.threadId == d.thread.id) r.copy(detail = d) else r } } }
    }

    fun update(change: (ReaderState) -> ReaderState) = _state.update(change)

    /**
     * Abre a conversa [id]: mostra na hora o detalhe em cache, se houver, e busca no servidor
     * quando falta ou está velho. [onFetched] recebe o detalhe que chegar do servidor.
     */
    fun show(id: Long, onFetched: (ThreadDetail) -> Unit = {}) {
        val cached = details.cached(id)
        val stale = cached?.stale ?: true
        details.openId.value = id
        _state.update {
            it.copy(threadId = id, detail = cached?.detail, loading = stale, error = null)
        }
        if (stale) fetch(id, onFetched) else job?.cancel()
    }

    /** Busca de novo a conversa [id] no servidor, mantendo o que está na tela até chegar. */
    fun load(id: Long) {
        if (_state.value.threadId != id) return show(id)
        _state.update { it.copy(loading = true, error = null) }
        fetch(id) {}
    }

    /** Fecha a leitura; as imagens liberadas continuam liberadas. */
    fun close() {
        job?.cancel()
        details.openId.value = null
        _state.update { ReaderState(imagesAllowed = it.imagesAllowed) }
    }

    private fun fetch(id: Long, onFetched: (ThreadDetail) -> Unit) {
        job?.cancel()
        job = scope.launchCatching({ e ->
            update { r -> if (r.threadId == id) r.copy(loading = false, error = ErrorMessages.forReading(e)) else r }
        }) {
            val detail = details.request(id).await()
            // A conversa pode ter mudado enquanto a busca corria.
            if (_state.value.threadId != id) return@launchCatching
            update { r -> if (r.threadId == id) r.copy(detail = detail, loading = false, error = null) else r }
            onFetched(detail)
        }
    }
}
