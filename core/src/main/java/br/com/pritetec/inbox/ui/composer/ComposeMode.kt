/*
 * Pairs each writing mode with its value string, label and signature slot; Reply and ReplyAll
 * share one slot.
 */
package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.editor.SignatureSlot

/** Modo de escrita — define o papel de assinatura. */
enum class ComposeMode(val apiValue: String, val label: String, val slot: SignatureSlot) {
    Reply("reply", "Responder", SignatureSlot.Reply),
    ReplyAll("reply_all", "Responder a todos", SignatureSlot.Reply),
    Forward("forward", "Encaminhar", SignatureSlot.Forward),
    New("new", "Novo e-mail", SignatureSlot.New),
    ;

    companion object {
        /**
         * Any unmatched value, such as "draft", falls back to New.
         */
        fun of(value: String): ComposeMode = entries.firstOrNull { it.apiValue == value } ?: New
    }
}
