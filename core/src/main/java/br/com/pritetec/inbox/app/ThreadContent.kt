package br.com.pritetec.inbox.app

import br.com.pritetec.inbox.api.ThreadSummary

/**
 * Diz se o resumo recebido difere do armazenado: contagem de mensagens
 * ou horário da última mensagem.
 */
object ThreadContent {
    /**
     * Only these two fields are compared; any other difference returns false.
     */
    fun changed(stored: ThreadSummary, incoming: ThreadSummary): Boolean =
        stored.messageCount != incoming.messageCount ||
            stored.lastMessageAt != incoming.lastMessageAt
}
