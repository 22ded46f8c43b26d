/*
 * Lists the fixed inbox views, each pairing a view key string with a Portuguese display label and
 * an icon glyph.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.ui.components.FaGlyph

enum class ViewNode(val view: String, val label: String, val icon: FaGlyph) {
    Unified("unified", "Caixa unificada", FaGlyph.EnvelopesBulk),
    Unread("unread", "Não lidas (todas as Entradas)", FaGlyph.Envelope),
    Unanswered("unanswered", "Sem resposta", FaGlyph.MessageLines),
    Assigned("assigned", "Atribuídos a mim", FaGlyph.UserTag),
}
