/*
 * Renders one row telling the reader how many images were blocked, with a button that hands
 * control back to the caller through onLoad; the caller owns the count and decides what loading
 * means.
 */
package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon

/** Barra "N imagens bloqueadas" com botão para carregá-las; não exibe nada quando `count <= 0`. */
@Composable
fun BlockedImagesBar(
    count: Int,
    modifier: Modifier = Modifier,
    onLoad: () -> Unit,
) {
    // A zero or negative count emits nothing at all, so the modifier is not applied and no space
    // is taken.
    if (count <= 0) return
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FaIcon(
            glyph = FaGlyph.Image,
            contentDescription = null,
            modifier = Modifier.padding(end = 6.dp),
            color = muted,
        )
        // Only exactly 1 is singular: count 1 gives "1 imagem bloqueada", count 3 gives "3 imagens
        // bloqueadas".
        Text(
            text = "$count ${if (count == 1) "imagem bloqueada" else "imagens bloqueadas"}",
            color = muted,
            style = MaterialTheme.typography.labelMedium,
        )
        TextButton(onClick = onLoad) { Text("Carregar") }
    }
}
