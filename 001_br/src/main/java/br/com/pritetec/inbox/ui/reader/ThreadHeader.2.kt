package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.main.MainViewModel

@Composable
internal fun headerReduced(vm: MainViewModel): Boolean {
    val single = vm.screen.singlePane.collectAsState()
    val settings = vm.app.device.settings.collectAsState()
    // Reduced only when both hold: on a wide layout the readerHeaderReduced setting has no effect.
    return single.value && settings.value.readerHeaderReduced
 }

/** Subject (title) + date. On wide the date goes to the right;
 *  on narrow it drops under the subject. */
@Composable
private fun SubjectLine(
    subject: String,
    date: String?,
    layout: HeaderLayout,
    details: Boolean? = null,  // null = no chevron, else expanded?
    oneLine: Boolean = false,  // reduced header: keep the subject on a single line
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val title: @Composable (Modifier) -> Unit = { m ->
        Text(
            subject,
            modifier = m,
            style = MaterialTheme.typography.titleLarge,
            maxLines = if (oneLine) 1 else Int.MAX_VALUE,
            overflow = if (oneLine) TextOverflow.Ellipsis else TextOverflow.Clip,
        )
    }
    // Only the narrow branch reads details; the wide layout never shows a chevron.
    if (layout == HeaderLayout.Wide) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the title all width left after the date, so a long subject wraps
            // instead of pushing the date off the row.
            title(Modifier.weight(1f))
            if (date != null) {
                Text(
                    date,
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            title(Modifier.fillMaxWidth())
            val chevron = when (details) {
                null -> ""
                true -> " · menos ▴"
                false -> " · detalhes ▾"
            }
            // The chevron rides on the date text, so with a null date no chevron is shown, even
            // when details is non-null.
            if (date != null) {
                Text(
                    date + chevron,
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        }
    }
}
