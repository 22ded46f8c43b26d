package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.data.can
import br.com.pritetec.inbox.html.ConversationDocuments
import br.com.pritetec.inbox.ui.main.MainViewModel

const val READER_META_TAG_PREFIX = "reader-meta-"

// Picks the header's state from the thread and draws either a compact or a full header.
@Composable
fun ThreadHeader(
    vm: MainViewModel,
    detail: ThreadDetail,
    reduced: Boolean = false,
    trailing: (@Composable () -> Unit)? = {},
) {
    val t = detail.thread
    val projects by vm.app.inbox.projects.collectAsState()
    // Keyed on projects as well as projectId, so the organize check runs again when the project
    // list changes, not only when the thread moves.
    val canEdit = remember(projects, t.projectId) { vm.app.can(t.projectId, "organize") }
    // The null check keeps an unassigned thread from counting as mine when no user is signed in,
    // since null would equal null.
    val mine = t.assignedUserId != null && t.assignedUserId == vm.app.session.user?.id
    // Null when the thread has no messages; the reduced header then shows no date.
    val latest = remember(detail.messages) { detail.messages.let { msgs -> ConversationDocuments.chronological(msgs).lastOrNull() } }
    // Recipients collapsed by default; reset for each thread.
    var recipientsOpen by remember(t.id) { mutableStateOf(false) }
    // Per-message recipient state; any open entry counts as expanded.
    val cut = remember(latest?.id) { mutableStateMapOf<Long?, Boolean>() }
    // Recipients count as expanded if the header toggle is open or any single message's entry is
    // open.
    val allRecipients = recipientsOpen || cut.values.any { it }
    val view = HeaderView(
        latest,
        recipientsOpen,
        allRecipients,
        { recipientsOpen = !recipientsOpen },
    )

    if (reduced) {
        // Reduced: compact one-line subject with the latest message's date.
        Box(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            SubjectLine(
                t.subject,
                latest?.let { vm.platform.formatDateTime(it.date) },
                HeaderLayout.Tiny,
                oneLine = true,
            )
        }
        return
    }

    // Details collapse again whenever a different thread is shown.
    val details = remember(t.id) { mutableStateOf(false) }

    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 8.dp, end = 8.dp, bottom = 6.dp),
    ) { threadHeaderBody(details, vm, t, canEdit, view, latest, trailing, cut) }
}
