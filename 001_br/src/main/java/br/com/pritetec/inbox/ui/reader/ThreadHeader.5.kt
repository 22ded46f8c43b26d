package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.Address

// Draws a labelled row of addresses with a hover-able value; an em dash stands in when there are none.
@Composable
private fun MetaLine(
    label: String,
    addresses: List<Address>,
    open: Boolean,
    onCut: (Boolean) -> Unit,
) {
    // A single address whose formatted text is empty also joins to "" and so shows the dash. Two
    // addresses give "a, b".
    val full = addresses.joinToString(separator = ", ") { it.formatted }.ifEmpty { "\u2014" }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.testTag("reader-meta-$label"),
    ) {
        Text(
            text = "$label:",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Collapsed rows are capped at one line. This row never changes open itself; it only
        // forwards each shown value to onCut.
        HoverText(
            full = full,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = if (open) Int.MAX_VALUE else 1,
            onExpandedChange = { shown ->
                onCut(shown)
            },
        )
    }
}
