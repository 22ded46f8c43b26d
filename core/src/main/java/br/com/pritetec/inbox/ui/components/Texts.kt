/*
 * Small text pieces shared by the screens: the muted explanation line, the error line, headings of
 * lists and subsections, a label with its value, and the standard gap between blocks.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Texto de explicação, discreto (cor de apoio, tamanho pequeno). */
@Composable
fun InfoText(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Mensagem de erro, na cor de erro do tema. */
@Composable
fun ErrorText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/** Espaço padrão entre dois blocos seguidos (vale em linha e em coluna). */
@Composable
fun Gap() {
    Spacer(Modifier.size(8.dp))
}

/**
 * Título da lista de um painel mestre-detalhe, com a contagem de itens ao lado ([count] nulo
 * omite a contagem) e [actions] no fim da linha.
 */
@Composable
fun ListHeading(title: String, count: Int? = null, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        count?.let {
            Text(Counts.short(it), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.weight(1f))
        actions()
    }
}

/** Título de uma subseção dentro de um cartão, com ícone opcional. */
@Composable
fun SubsectionTitle(title: String, icon: FaGlyph? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        icon?.let { FaIcon(it, null, color = MaterialTheme.colorScheme.primary) }
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    }
}

/** Rótulo pequeno acima do valor; valor nulo ou em branco aparece como "—". */
@Composable
fun LabeledValue(label: String, value: String?, modifier: Modifier = Modifier) {
    Column(modifier.padding(vertical = 2.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value?.takeIf { it.isNotBlank() } ?: "—", style = MaterialTheme.typography.bodyMedium)
    }
}
