package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.FormButtons
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.theme.LocalExtraColors

internal val LocalFormEdits = staticCompositionLocalOf<FormEditHost?> { null }

internal fun FormEditHost.hasNews(): Boolean =
    (current?.let { it.dirty || it.busy || it.saved || it.error != null } ?: false) ||
        deferred != null

/** Publishes [edit] to the one Save/Cancel row at the bottom of the page and clears it again when
 *  the caller leaves the composition. Returns whether it did: a caller with no [LocalFormEdits]
 *  gets `false` and shows its own buttons instead. */
@Composable
internal fun publishEdit(edit: PendingEdit): Boolean {
    val host = LocalFormEdits.current ?: return false
    // SideEffect runs after every successful composition, so the host always holds the latest edit
    // with its current dirty, busy and error state.
    SideEffect { host.current = edit }
    // Keyed on host: the edit is cleared when this caller leaves the composition or the host
    // changes.
    DisposableEffect(host) { onDispose { host.current = null } }
    return true
}

@Composable
internal fun FormEditActions(host: FormEditHost) {
    val edit = host.current ?: return
    val colors = MaterialTheme.colorScheme
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Deferred is cleared before apply() runs, so a reload that sets a new deferred value
        // during apply keeps it.
        host.deferred?.let { news -> DeferredNotice(news, { host.deferred = null; news.apply() }) }
        // Error wins over dirty, and dirty wins over saved, so a failed save still shows its error
        // while the form stays dirty.
        val (status, tone) = when {
            edit.error != null -> edit.error to colors.error
            edit.dirty -> "Alterações não salvas" to LocalExtraColors.current.attention
            edit.saved -> "Salvo." to colors.primary
            else -> "Nenhuma alteração" to colors.onSurfaceVariant
        }
        Text(
            status,
            color = tone,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 2,
            modifier = Modifier.weight(1f, fill = false),
        )
        // Both buttons are off unless there are changes and no save is running, which blocks a
        // second save while one is busy.
        TextButton(
            onClick = edit.cancel,
            enabled = edit.dirty && !edit.busy,
        ) { Text("Cancelar") }
        Button(
            onClick = edit.save,
            enabled = edit.dirty && !edit.busy,
        ) {
            FaIcon(FaGlyph.FloppyDisk, null, modifier = Modifier.padding(end = 6.dp))
            Text(if (edit.busy) "Salvando…" else edit.saveLabel)
        }
    }
}

/** Tells the user who changed the data under them and offers [reload] to take that version. */
@Composable
private fun DeferredNotice(d: DeferredReload, reload: () -> Unit) {
    Text(
        "Alterado agora por ${d.who}",
        color = LocalExtraColors.current.attention,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.testTag(DEFERRED_RELOAD_TAG),
    )
    TextButton(onClick = reload) { Text("Recarregar") }
}

internal const val DEFERRED_RELOAD_TAG = "deferred-reload"

/** Feedback (and, when no host takes them, buttons) below a form. By default the success line
 *  shows only while [PendingEdit.saved] holds and the form is not dirty. */
@Composable
internal fun SaveActions(
    edit: PendingEdit,
    showSaved: Boolean = edit.saved && !edit.dirty,
) {
    // When a host shows the row, the banners are skipped as well, since the host's status text
    // shows the same states.
    if (publishEdit(edit)) return
    edit.error?.let { ResultBanner(it, ok = false) }
    if (showSaved) ResultBanner("Salvo.", ok = true)
    FormButtons(edit.busy, edit.save, edit.cancel, saveLabel = edit.saveLabel)
}
