package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.ui.main.MainViewModel

// Sender block shown in the header's sender line.
@Composable
private fun SenderBlock(view: HeaderView, vm: MainViewModel, t: ThreadSummary, modifier: Modifier) {
    // Alias taps go to the view model together with this thread.
    SenderLine(view.senderName, view.senderEmail, view.emailVariance, view.avatarHue, modifier = modifier, onAlias = { vm.toggleSenderField(t, it) })
    Spacer(Modifier.width(10.dp)); Spacer(Modifier.width(6.dp)); Text("·", style = inboxMuted())
}

@Composable
private fun SenderLine(
    vm: MainViewModel,
    t: ThreadSummary,
    canEdit: Boolean,
    view: HeaderView,
    layout: HeaderLayout
) {
    // Taking the modifier as a parameter lets both layouts share one sender block and size it
    // differently.
    val sender: @Composable (Modifier) -> Unit = { mod ->
        SenderBlock(view, vm, t, mod)
    }
    if (layout == HeaderLayout.Wide) {
        // Wide: one row — sender takes whatever is left (weight), actions beside it.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The actions are measured first, so the sender gets only the width they leave.
            sender(Modifier.weight(1f))
            ReaderActions(vm, t, canEdit, view)
        }
    } else {
        // Other layouts: sender takes the full width above, actions below right‑aligned.
        sender(Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Only the Tiny layout passes overflow as true. Other non-wide layouts show the
            // actions at their default.
            ReaderActions(vm, t, canEdit, view, overflow = layout == HeaderLayout.Tiny)
        }
    }
}
