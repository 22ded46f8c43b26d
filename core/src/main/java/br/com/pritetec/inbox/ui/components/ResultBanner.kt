package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Faixa com o resultado de uma ação: com um "✓" na cor de destaque quando [ok], com um alerta na
 * cor de erro quando não. [success] é outro nome de [ok].
 */
@Composable
fun ResultBanner(
    text: String,
    ok: Boolean = true,
    modifier: Modifier = Modifier,
    success: Boolean = ok,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = MaterialTheme.shapes.small,
        color = if (success) colors.secondaryContainer else colors.errorContainer,
        contentColor = if (success) colors.onSecondaryContainer else colors.onErrorContainer,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FaIcon(if (success) FaGlyph.CircleCheck else FaGlyph.TriangleExclamation, null)
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
