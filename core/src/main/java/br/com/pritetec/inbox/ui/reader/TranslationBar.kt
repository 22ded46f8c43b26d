/*
 * Shows a translation status bar for one thread in the reader, with controls to act on that
 * translation. It reads the map of translations from the view model and draws nothing when the
 * thread has no entry. Otherwise it shows a spinner or a language icon and a status line built by
 * barText. Once the run has finished, it also shows a button to switch between original and
 * translation, the TargetMenu language picker and a close action. Every action goes back to
 * vm.translations.
 */
package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.TranslateLanguages
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.main.MainViewModel

const val TRANSLATION_BAR_TAG = "translation-bar"

/** Barra de tradução dentro da leitora. */
@Composable
fun TranslationBar(vm: MainViewModel, threadId: Long) {
    val all by vm.translations.state.collectAsState()
    // Returning early means the bar takes no space while this thread has no translation entry.
    val tr = all[threadId] ?: return
    val colors = MaterialTheme.colorScheme
    // This is a lambda, so the reader is read at click time rather than at composition. It yields
    // null when the reader now shows another thread. In that case the toggle does nothing, but
    // changeTarget still runs and receives null.
    val detail = { vm.reader.value.detail?.takeIf { it.thread.id == threadId } }

    Surface(
        modifier = Modifier.fillMaxWidth().testTag(TRANSLATION_BAR_TAG),
        color = colors.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While a run is in progress, only the spinner and the status text are shown, because
            // every action below is guarded by !tr.running.
            if (tr.running) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            } else {
                FaIcon(FaGlyph.Language, null, color = colors.onSurfaceVariant)
            }
            Text(
                text = barText(tr),
                modifier = Modifier.weight(1f),
                color = if (tr.failed) colors.error else colors.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelMedium,
            )
            if (!tr.running) {
                // The switch button appears only when there are translated messages to swap in.
                if (tr.byMessage.isNotEmpty()) {
                    TextButton(onClick = { detail()?.let { d -> vm.translations.toggle(d) } }) {
                        Text(if (tr.showing) "Ver o original" else "Ver a tradução", style = MaterialTheme.typography.labelLarge)
                    }
                }
                TargetMenu(vm.translations.target()) { to -> vm.translations.changeTarget(detail(), to) }
                IconAction(
                    icon = FaGlyph.Xmark,
                    tip = "Fechar (volta ao original)",
                    onClick = { vm.translations.dismiss(threadId) },
                )
            }
        }
    }
}

private fun barText(tr: ThreadTranslation): String {
    val to = TranslateLanguages.name(tr.to)
    val from = tr.sources.joinToString(", ")
    // Branch order matters: running wins over everything else. For example, sources ["en", "es"]
    // with showing true gives "Traduzido do en, es para o …", followed by the notice after a space
    // if there is one. With no translated messages, only the notice is shown, or an empty string.
    return when {
        tr.running -> "Traduzindo para o $to…"
        tr.byMessage.isNotEmpty() && !tr.showing -> "Mostrando o original."
        tr.byMessage.isNotEmpty() -> "Traduzido do $from para o $to." + (tr.notice?.let { " $it" } ?: "")
        else -> tr.notice.orEmpty()
    }
}

@Composable
private fun TargetMenu(current: String, onPick: (String) -> Unit) {
    // The open state is remembered per menu instance and is reset to false by any pick or by
    // dismissing the menu.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { expanded = true }) {
            Text("Para: ${TranslateLanguages.name(current)}", style = MaterialTheme.typography.labelLarge)
        }
        AppMenu(expanded = expanded, onDismiss = { expanded = false }) {
            // Each target gets a checkbox icon marking the current one. Picking the current
            // language only closes the menu, so onPick fires only for a real change.
            for (lang in TranslateLanguages.TARGETS) {
                CompactMenuItem(
                    text = { Text(TranslateLanguages.name(lang)) },
                    onClick = { expanded = false; if (lang != current) onPick(lang) },
                    leadingIcon = { FaIcon(if (lang == current) FaGlyph.SquareCheck else FaGlyph.Square, null) },
                )
            }
        }
    }
}
