package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.editor.AttachmentPolicy
import br.com.pritetec.inbox.html.BlockedImages
import br.com.pritetec.inbox.html.ConversationAction
import br.com.pritetec.inbox.html.ConversationDocument
import br.com.pritetec.inbox.html.ConversationDocuments
import br.com.pritetec.inbox.send.DeliveryBadge
import br.com.pritetec.inbox.send.DeliveryStage
import br.com.pritetec.inbox.ui.ConversationView
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.DeliveryChip
import br.com.pritetec.inbox.ui.components.ByteProgress
import br.com.pritetec.inbox.ui.components.rememberConversationTheme
import br.com.pritetec.inbox.ui.main.FailedRetryButton
import br.com.pritetec.inbox.ui.main.MainViewModel
import br.com.pritetec.inbox.ui.theme.fontFactor

/** Test tag of the reader header. */
const val READER_HEADER_TAG = "reader-header"

/** Test tag of the conversation reader. */
const val CONVERSATION_READER_TAG = "conversation-reader"

// Closing advice of the open-confirmation bar.
const val OPEN_ADVICE =
    "Só abra se você conhece o remetente e esperava este arquivo. Na dúvida, use “Salvar como…”."

/**
 * Reader pane: an empty, loading or error state while no thread is shown;
 * otherwise the thread header with its status bars, followed by either the
 * platform's conversation view or the per-message list.
 */
@Composable
fun ReaderPane(vm: MainViewModel) {
    val s by vm.reader.collectAsState()
    val tr by vm.translations.state.collectAsState()
    // Show the thread in the shown language (original fallback per message).
    val raw = s.detail
    // A thread with no translation entry gets null here, and applied() receives that null.
    val trState = raw?.let { tr[it.thread.id] }
    // Recomputed only when the raw thread or its translation entry changes, not on every reader
    // state emission.
    val detail = remember(raw, trState) { raw?.let { ReaderTranslations.applied(it, trState) } }
    if (detail == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Loading wins over an error, and the prompt shows only when neither applies.
            when {
                s.loading -> LinearProgressIndicator()
                s.error != null -> Text(
                    text = s.error!!,
                    color = MaterialTheme.colorScheme.error,
                )
                else -> Text(
                    text = "Escolha uma conversa na lista.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Nothing below runs without a thread, so the code that follows can rely on detail being
        // non-null.
        return
    }
    // Platforms without a conversation view fall back to the per-message list.
    val conversationView = remember(vm.platform) { vm.platform.conversationView }
    // Built only when a conversation view exists, so the document is non-null exactly when
    // conversationView is.
    val conversationDocument =
        if (conversationView != null) rememberConversationDocument(vm, detail, s.imagesAllowed) else null

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().testTag(READER_HEADER_TAG)) {
            ThreadHeader(vm, detail, reduced = headerReduced(vm)) {
                    // The blocked-images bar appears only with a conversation document. The
                    // per-message list gets no bar here.
                    conversationDocument?.let { doc ->
                        val blocked = BlockedImages.of(doc, s.imagesAllowed)
                        BlockedImagesBar(
                            count = blocked.count,
                            onLoad = { vm.allowImages(blocked.messageIds) },
                        )
                    }
                }
            // Opening an attachment from the conversation view asks for confirmation first.
            if (conversationView != null) OpenConfirmationBar(vm)
            // The progress bar takes the divider's place, so the header keeps a single separator
            // line.
            if (s.loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                HorizontalDivider()
            }
            s.error?.let { ErrorText(it, Modifier.padding(8.dp)) }
            ThreadHistoryBar(vm, detail.thread.id)
            TranslationBar(vm, detail.thread.id)
        }
        when {
            // Because the document follows the view, the else branch is reached only when the
            // platform has no conversation view.
            conversationView != null && conversationDocument != null -> {
                FindBar(vm, conversationView, detail.thread.id)
                ConversationReader(
                    vm = vm,
                    detail = detail,
                    document = conversationDocument,
                    view = conversationView,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
                ReaderFooter(vm, detail)
            }
            else -> MessageList(vm, detail, s.imagesAllowed)
        }
    }
}

/** Resolve the owned conversation document for the open thread. */
@Composable
private fun rememberConversationDocument(
    vm: MainViewModel,
    detail: ThreadDetail,
    imagesAllowed: Set<Long>,
): ConversationDocument {
    val theme = rememberConversationTheme()
    // Fold state survives recomposition but not a thread switch.
    val expansion = remember(detail.thread.id) { HashMap<Any, Boolean>() }
    // Recomputed when the thread or its message list changes. The map is plain, not snapshot
    // state, so writing to it never triggers recomposition.
    val open = remember(detail.thread.id, detail.messages) {
        val defaults = ConversationDocuments.defaultOpen(detail.messages)
        // Only messages with no entry yet get the default. A message keeps the state it first
        // received, so a newly arrived message does not re-fold or reopen earlier ones even if
        // defaultOpen would now pick differently.
        detail.messages.forEach { if (expansion[it.id] == null) expansion[it.id] = it.id in defaults }
        detail.messages.filter { expansion[it.id] == true }.map { it.id }.toSet()
    }
    val delivery = rememberDeliveryBadges(vm, detail)
    // formatDate is not a key, so the document is rebuilt only when messages, allowed images, open
    // set, theme or badges change.
    return remember(detail.messages, imagesAllowed, open, theme, delivery) {
        ConversationDocuments.build(
            messages = detail.messages,
            imagesAllowed = imagesAllowed,
            open = open,
            theme = theme,
            delivery = delivery,
            formatDate = { vm.platform.formatDateTime(it) },
        )
    }
}

/** The owned conversation reader, filling the space under the header/status. */
@Composable
private fun ConversationReader(
    vm: MainViewModel,
    detail: ThreadDetail,
    document: ConversationDocument,
    view: ConversationView,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Box(modifier.testTag(CONVERSATION_READER_TAG), contentAlignment = Alignment.TopStart) {
        // Action links are parsed into a ConversationAction, which the viewmodel executes.
        view.Show(
            conversationId = detail.thread.id,
            document = document,
            background = colors.surface,
            onLink = vm::openLink,
            onAction = { url -> ConversationAction.parse(url)?.let(vm::onConversationAction) },
            modifier = Modifier.fillMaxSize(),
            zoom = fontFactor(FontArea.Content),
            // The refresh callback is only passed on Android.
            onRefresh = if (currentPlatform() == Platform.Android) vm::refresh else null,
        )
    }
}

/**
 * Current per-message delivery badges for a renderer composed outside the
 * shared MessageList. Keyed on the observable queue version so a badge
 * repaints whenever the outbox changes.
 */
@Composable
fun rememberDeliveryBadges(vm: MainViewModel, detail: ThreadDetail): Map<Long, DeliveryBadge> {
    val version by vm.app.queue.version.collectAsState()
    // The queue version is the key: badgesFor runs again only after the queue changes or the
    // messages do.
    return remember(version, detail.messages) {
        vm.app.queue.badgesFor(detail.thread.id, detail.messages)
    }
}

/**
 * Confirmation bar shown before an attachment is opened: names the file and
 * its real extension, calls out a risky extension and a MIME/extension
 * mismatch, and offers to open or cancel.
 */
@Composable
private fun OpenConfirmationBar(vm: MainViewModel) {
    // With no pending confirmation the bar and its divider are skipped entirely.
    val p = vm.confirmOpen.collectAsState().value ?: return
    val name = AttachmentPolicy.displayName(p.filename)
    val ext = AttachmentPolicy.realExtension(p.filename).ifEmpty { "(sem extensão)" }
    val risk = AttachmentPolicy.risk(p.filename)
    val mismatch = AttachmentPolicy.mimeMismatch(p.filename, p.mime)
    Surface(
        Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "Abrir este anexo?",
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontWeight = FontWeight.SemiBold,
            )
            WarningLine("Arquivo: $name · extensão real: .$ext")
            if (risk != null) WarningLine("É um ${risk.label}.")
            if (mismatch) WarningLine(mismatchWarning(p.mime))
            WarningLine(OPEN_ADVICE)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = { vm.answerOpenConfirmation(true) }) { Text("Abrir mesmo assim") }
                TextButton(onClick = { vm.answerOpenConfirmation(false) }) { Text("Cancelar") }
            }
        }
    }
    // This divider is drawn only while the bar is shown, because of the early return above.
    HorizontalDivider()
}

@Composable
private fun WarningLine(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)

/** The MIME/extension mismatch warning. */
fun mismatchWarning(mime: String): String =
    "O tipo informado no e-mail ($mime) não bate com a extensão do nome. Isso pode ser um disfarce."

// ----- footer strip: download progress/errors, busy-elsewhere notice ----

/**
 * Transient-state strip under the conversation: the thread's outbox, the
 * typing notice, in-flight attachment downloads with a byte counter, failed
 * downloads with their error, and a notice when a reply to this thread is
 * open in another tab.
 */
@Composable
private fun ReaderFooter(vm: MainViewModel, detail: ThreadDetail) {
    val tabs by vm.tabs.collectAsState()
    val downloads by vm.downloads.collectAsState()
    // Only downloads whose attachment belongs to this thread.
    val attachments = remember(detail.messages) {
        detail.messages.flatMap { it.attachments }.associateBy { it.id }
    }
    // A download counts as active until it has a path. A failed one stays here with its error. A
    // finished one drops out. Downloads for attachments of other threads are ignored.
    val active = downloads.filter { (attId, dl) ->
        attId in attachments && dl.path == null
    }
    // An open composer tab whose thread is the one shown here.
    val owner = tabs.firstOrNull { it.state.value.threadId == detail.thread.id }

    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        ThreadOutbox(vm, detail.thread.id)
        TypingLine(vm, detail.thread.id)
        active.forEach { (attId, dl) ->
            val name = AttachmentPolicy.displayName(attachments.getValue(attId).filename)
            if (dl.error != null) {
                Text(
                    "Falhou: $name: ${dl.error} (tente de novo para continuar)",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else {
                Text("Baixando $name…", style = MaterialTheme.typography.labelSmall)
                ByteProgress(dl.received, dl.total, Modifier.fillMaxWidth().padding(bottom = 4.dp))
            }
        }
        if (owner != null) {
            Text(
                "Resposta desta conversa aberta em outra aba",
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * The thread's pending outbox items: unsent ones, plus sent ones for a
 * minute after their last update. Failed items show a retry button.
 */
@Composable
fun ThreadOutbox(vm: MainViewModel, threadId: Long) {
    val version by vm.app.queue.version.collectAsState()
    val latest = remember(version, threadId) {
        // now is read only when the queue version or thread changes. A sent item therefore
        // disappears at the first queue change after its minute is up, not exactly on time.
        val now = vm.app.now()
        vm.app.queue.outboxItems()
            .filter { it.thread_id == threadId && !(it.status == "sent" && now - it.updated_at >= 60_000L) }
    }
    latest.forEach { item ->
        val badge = vm.app.queue.badge(item)
        val failed = item.status == "failed"
        Surface(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            shape = MaterialTheme.shapes.small,
            color = if (failed) MaterialTheme.colorScheme.errorContainer
                else MaterialTheme.colorScheme.secondaryContainer,
        ) {
            Row(
                Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Sua resposta:", style = MaterialTheme.typography.bodySmall)
                DeliveryChip(badge)
                // The tip shows only for queued or failed items. The empty text still takes the
                // weight, which keeps the retry button at the row's end.
                Text(
                    if (badge.stage == DeliveryStage.Queued || failed) badge.tip else "",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (failed) FailedRetryButton(vm, item)
            }
        }
    }
}

/** "Someone is replying to this conversation" notice for the thread. */
@Composable
fun TypingLine(vm: MainViewModel, threadId: Long) {
    val typing by vm.app.typing.collectAsState()
    // A thread with no typing entry shows nothing.
    val info = typing[threadId] ?: return
    Text(
        "${info.user.name} está respondendo esta conversa…",
        Modifier.padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.tertiary,
        style = MaterialTheme.typography.bodySmall,
    )
}
