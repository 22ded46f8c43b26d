/*
 * Pairs each list grouping with its menu label and glyph, and maps a grouping back to its choice.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ListGroup
import br.com.pritetec.inbox.ui.components.FaGlyph

enum class GroupChoice(val group: ListGroup, val label: String, val icon: FaGlyph) {
    None(ListGroup.None, "Sem agrupar", FaGlyph.Bars),
    Unread(ListGroup.Unread, "Não lidas primeiro", FaGlyph.Envelope),
    Attachments(ListGroup.Attachments, "Com anexo primeiro", FaGlyph.Paperclip),
    Open(ListGroup.Status, "Abertas primeiro", FaGlyph.CircleCheck),
    Account(ListGroup.Account, "Por projeto e conta", FaGlyph.Building);

    companion object {
        /**
         * Throws NoSuchElementException when no entry carries the group; if several did, the
         * earliest declared would win.
         */
        fun of(group: ListGroup): GroupChoice = entries.first { it.group == group }
    }
}
