package br.com.pritetec.inbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import br.com.pritetec.inbox.html.ConversationDocument

/**
 * Adaptador de renderização HTML da conversa. O contrato expõe apenas o conteúdo pronto, o
 * callback de links e o de ações do usuário.
 */
interface ConversationView {
    /** Renderiza [document] da conversa [conversationId] sobre [background]. */
    @Composable
    fun Show(
        conversationId: Long,
        document: ConversationDocument,
        background: Color,
        onLink: (String) -> Unit,
        onAction: (String) -> Unit,
        modifier: Modifier = Modifier,
        zoom: Float = 1f,
        onRefresh: (() -> Unit)? = null,
    )

    /** Localiza [query] no documento da mensagem; por padrão a busca não é suportada. */
    fun find(query: String, forward: Boolean, onResult: (FindResult) -> Unit) {
        // Searching is optional. The base answer reaches the caller through onResult, not a return
        // value, so views that can search override this and may report asynchronously.
        onResult(FindResult.UNSUPPORTED)
    }

    /** Limpa a busca e remove os destaques. */
    fun clearFind() {}

    /** Avisa a visão de que ela é a destacada. */
    fun focus() {}
}
