package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.Category
import br.com.pritetec.inbox.api.MailLabel
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.data.DeviceSettings
import br.com.pritetec.inbox.ui.components.localNarrowWindow
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.main.ReaderState

/**
 * These helpers only read or write .value; a call made during composition still registers the
 * read, so changes recompose the caller.
 */
private fun readSingle(single: State<Boolean>): Boolean {
    return single.value
}

private fun readSettings(settings: State<DeviceSettings>): DeviceSettings {
    return settings.value
}

private fun readCategories(categories: State<List<Category>>): List<Category> {
    return categories.value
}

private fun readCatMenu(catMenu: MutableState<Boolean>): Boolean {
    return catMenu.value
}

private fun writeCatMenu(catMenu: MutableState<Boolean>, value: Boolean) {
    catMenu.value = value
}

private fun readReader(reader: State<ReaderState>): ReaderState {
    return reader.value
}

private fun readAllLabels(all: State<List<MailLabel>>): List<MailLabel> {
    return all.value
}

// Conteúdo do cabeçalho: assunto, remetente, destinatários, rótulos e contato pendente.
@Composable
private fun BoxWithConstraintsScope.ThreadHeaderContent(
    details: MutableState<Boolean>,
    vm: MainViewModel,
    t: ThreadSummary,
    canEdit: Boolean,
    view: HeaderView,
    latest: Message?,
    trailing: @Composable () -> Unit,
    cut: SnapshotStateMap<String, Boolean>,
) {
    val layout = HeaderLayout.of(maxWidth)
    // Compact mode needs both the Tiny layout and a narrow window; a Tiny layout in a wide window
    // keeps every line visible and no toggle.
    val compact = layout == HeaderLayout.Tiny && localNarrowWindow.current

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Título + data: sempre parte do cabeçalho. Na janela estreita o toque alterna o modo,
        // expandindo o cabeçalho com as demais informações.
        val toggle = if (compact) {
            // The lambda is remembered per details state, so recomposition reuses the same click
            // handler. Each tap flips the details flag.
            Modifier.clickable(onClick = remember(details) { { writeDetails(details, !readDetails(details)) } })
        } else {
            Modifier
        }
        Box(modifier = toggle, contentAlignment = Alignment.TopStart) {
            val subject = t.subject
            // With no latest message the date is null and no formatting runs.
            val date = latest?.let { vm.platform.formatDateTime(it.date) }
            // Outside compact mode this is null rather than false, since there is no toggle state
            // to report.
            val detailsShown = if (compact) readDetails(details) else null
            SubjectLine(subject, date, layout, detailsShown)
        }

        // Remetente: sempre no cabeçalho.
        SenderLine(vm, t, canEdit, view, layout)

        // Na janela estreita, "Destinatários" e "Rótulos" ficam ocultos até alternar o modo.
        if (compact && !readDetails(details)) trailing()
        else {
            // Recipients are shown only when there is a latest message; the cut map is shared
            // across recompositions.
            latest?.let { Recipients(it, view, cut) }
            LabelsLine(vm, t, canEdit, layout, trailing = trailing)
        }

        // Contato pendente do tópico.
        t.contact?.takeIf { contact -> contact.pending }?.let { contact -> PendingContact(vm, contact, canEdit) }
    }
}
