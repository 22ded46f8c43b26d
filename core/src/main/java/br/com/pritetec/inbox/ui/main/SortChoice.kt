package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ListOrder
import br.com.pritetec.inbox.api.SortField
import br.com.pritetec.inbox.ui.components.FaGlyph

/**
 * A sort choice offered for the list. Each flattens a (field, descending) pair.
 */
enum class SortChoice(val sortBy: SortField, val descending: Boolean, val label: String, val icon: FaGlyph) {
    /**
     * of() takes the first match, so each (field, descending) pair should appear once. Declaration
     * order decides the field-only fallback: a field whose exact direction is missing maps to its
     * first-listed entry.
     */
    DateNewest(SortField.Date, true, "Data — mais recentes primeiro", FaGlyph.ArrowDownWideShort),
    DateOldest(SortField.Date, false, "Data — mais antigas primeiro", FaGlyph.ArrowDownShortWide),
    SenderAz(SortField.Sender, false, "Remetente — A a Z", FaGlyph.ArrowDownAZ),
    SenderZa(SortField.Sender, true, "Remetente — Z a A", FaGlyph.ArrowDownZA),
    SubjectAz(SortField.Subject, false, "Assunto — A a Z", FaGlyph.ArrowDownAZ),
    SubjectZa(SortField.Subject, true, "Assunto — Z a A", FaGlyph.ArrowDownZA),
    SizeBig(SortField.Size, true, "Tamanho — maiores primeiro", FaGlyph.ArrowDown91),
    SizeSmall(SortField.Size, false, "Tamanho — menores primeiro", FaGlyph.ArrowDown19);

    /**
     * Example: Sender with descending = true gives SenderZa. A field with no entry at all gives
     * DateNewest.
     */
    companion object {
        /**
         * The choice matching an active [order]; falls back to the matching field if no exact pair,
         * then to [DateNewest].
         */
        fun of(order: ListOrder): SortChoice =
            entries.firstOrNull { it.sortBy == order.sortBy && it.descending == order.descending }
                ?: entries.firstOrNull { it.sortBy == order.sortBy }
                ?: DateNewest
    }
}
