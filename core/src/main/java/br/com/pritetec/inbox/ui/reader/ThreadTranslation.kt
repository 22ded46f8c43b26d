package br.com.pritetec.inbox.ui.reader

import br.com.pritetec.inbox.api.MessageTranslation
import br.com.pritetec.inbox.api.TranslateLanguages

/**
 * Estado da tradução da conversa aberta, por id de mensagem.
 */
data class ThreadTranslation(
    val to: String,
    val byMessage: Map<Long, MessageTranslation> = emptyMap(),
    val showing: Boolean = true,
    val running: Boolean = false,
    val notice: String? = null,
    val failed: Boolean = false,
) {
    /** Idiomas de origem distintos entre o que foi traduzido. */
    val sources: List<String>
        get() = byMessage.values
            .filter { it.translated }
            .map { TranslateLanguages.name(it.sourceLang) }
            .distinct()
}
