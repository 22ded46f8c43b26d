package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon

/**
 * Botão fechar da aba.
 * Retângulo com cantos arredondados via clip(RoundedCornerShape).
 */
@Composable
private fun CloseButton(onClose: () -> Unit, closeTag: String?) {
    // Order matters: the first padding sits outside the clip and click area, clipping before
    // clickable keeps the ripple rounded, and the inner padding widens the tap target around the
    // icon.
    val base = Modifier
        .padding(start = 2.dp)
        .clip(RoundedCornerShape(5.dp))
        .clickable(onClick = onClose)
        .padding(horizontal = 6.dp, vertical = 4.dp)
    // A null closeTag leaves the button untagged.
    val tagged = if (closeTag != null) base.testTag(closeTag) else base
    Box(modifier = tagged, contentAlignment = Alignment.TopStart) {
        FaIcon(
            FaGlyph.Xmark,
            contentDescription = "Fechar aba",
            fontSize = MaterialTheme.typography.labelSmall.fontSize,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Sinal discreto de novo email: ponto na cor primária.
 */
@Composable
private fun NewMailDot() {
    // Padding comes before size, so the 8dp dot plus its 7dp gap spans 15dp. Clipping before
    // background makes it round.
    Box(
        modifier = Modifier
            .padding(start = 7.dp)
            .size(8.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary)
            .testTag("new-mail-dot"),
    )
}
