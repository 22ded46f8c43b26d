/*
 * Renders one composer attachment as a card with a clip icon, the file name on a single line, a
 * status label and a remove button, plus a byte progress bar below while the upload is pending.
 * The label text comes from uploadStatus, which switches on the row's status string. Removal is
 * left to the caller's onRemove callback.
 */
package br.com.pritetec.inbox.ui.composer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.db.Local_uploads
import br.com.pritetec.inbox.send.formatBytes
import br.com.pritetec.inbox.ui.components.ByteProgress
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon

/** Uma linha de anexo: nome + status, com barra de bytes enquanto envia. */
@Composable
fun AttachmentRow(a: Local_uploads, onRemove: () -> Unit) {
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FaIcon(FaGlyph.Paperclip, null, Modifier.padding(end = 6.dp))
                // weight(1f) gives the name whatever width is left, so the status and button stay
                // visible and long names end in an ellipsis.
                Text(a.filename, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
                val st = uploadStatus(a)
                // Only "failed" gets the error color; every other status uses the normal
                // on-container color.
                Text(st, color = if (a.status == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.labelSmall)
                TextButton(onClick = onRemove) { Text("remover") }
            }
            // The bar appears only for "pending", so complete or failed rows show none.
            if (a.status == "pending") ByteProgress(a.received_bytes, a.size)
        }
    }
}

/**
 * Any status other than "complete" or "failed" falls to the progress text. For example, 512 of
 * 2048 bytes gives formatBytes(512) + " de " + formatBytes(2048), with " · " and the error added
 * when error is non-null.
 */
private fun uploadStatus(a: Local_uploads): String = when (a.status) {
    "complete" -> "pronto · " + formatBytes(a.size)
    "failed" -> "falhou: " + a.error
    else -> formatBytes(a.received_bytes) + " de " + formatBytes(a.size) + (a.error?.let { " · $it" } ?: "")
}
