package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import kotlin.collections.listOfNotNull

@Composable
private fun Recipients(m: Message, view: HeaderView, cut: MutableMap<String, Boolean>) {
    val open = view.recipientsOpen
    val sender = m.from?.address?.lowercase()
    // Reply-To is only listed when it differs from the sender.
    val replyTo = m.replyTo.takeIf {
        // Addresses are compared lowercased, so case alone never shows the line. A Reply-To with
        // several addresses always shows, and so does any Reply-To when there is no sender.
        it.isNotEmpty() && it.map { a -> a.address.lowercase() } != listOfNotNull(sender)
    }
    // "Para" is listed even when empty, while Cc and Cco appear only when non-empty.
    val lines = listOfNotNull(
        "Para" to m.to,
        if (m.cc.isNotEmpty()) "Cc" to m.cc else null,
        if (m.bcc.isNotEmpty()) "Cco" to m.bcc else null,
        replyTo?.let { "Responder a" to it },
    )
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Each callback is remembered per map and label, so MetaLine gets the same lambda
            // across recompositions.
            lines.forEach { (label, list) ->
                val onCut = remember(cut, label) {
                    { v: Boolean -> cut[label] = v; Unit }
                }
                MetaLine(label, list, open, onCut)
            }
        }
        if (view.canExpand) {
            IconAction(
                glyph =
                    if (open) FaGlyph.ChevronDown else FaGlyph.ChevronRight,
                label = if (open) "Recolher os destinatários" else "Mostrar todos os destinatários",
                onClick = remember(view) { { view.toggleRecipients() } },
            )
        }
    }
}
