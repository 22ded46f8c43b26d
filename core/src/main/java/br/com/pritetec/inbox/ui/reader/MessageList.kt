package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.AttachmentInfo
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.ReplyOrder
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.editor.Addresses
import br.com.pritetec.inbox.editor.AttachmentPolicy
import br.com.pritetec.inbox.html.MailDocuments
import br.com.pritetec.inbox.send.DeliveryBadge
import br.com.pritetec.inbox.send.formatBytes
import br.com.pritetec.inbox.ui.ComposeMailBodyView
import br.com.pritetec.inbox.ui.MailBodyView
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.DeliveryChip
import br.com.pritetec.inbox.ui.components.ByteProgress
import br.com.pritetec.inbox.ui.components.Gap
import br.com.pritetec.inbox.ui.components.rememberMailTheme
import br.com.pritetec.inbox.ui.composer.ComposeMode
import br.com.pritetec.inbox.ui.main.MainViewModel

/**
 * The conversation as one LazyColumn: the messages, then the outgoing
 * messages of this thread, the typing line and the reply buttons.
 */
@Composable
internal fun MessageList(vm: MainViewModel, detail: ThreadDetail, imagesAllowed: Set<Long>) {
    val listState = rememberLazyListState()

    // Platform-owned body view, keyed by the platform so it survives
    // recompositions and lazy-list recycling while you scroll.
    val platform = vm.platform
    // One view instance is shared by every card in the list. It is created again only when
    // vm.platform is a different object.
    val bodyView = remember(platform) { ComposeMailBodyView(vm.platform) }

    // Delivery badges by message id for the open conversation; a message
    // without an entry renders no chip at all.
    val delivery = rememberDeliveryBadges(vm, detail)

    // Chat order via [ReplyOrder.of].
    val ordered = remember(detail.messages) { ReplyOrder.of(detail.messages) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(12.dp),
    ) {
        // Keys must be unique within the list, and the lazy list throws on a duplicate id. Stable
        // keys keep each card's remembered expanded state attached to its message when messages
        // are inserted or reordered.
        items(ordered, key = { it.id }) { m ->
            MessageCard(
                vm = vm,
                m = m,
                imagesAllowed = m.id in imagesAllowed,
                // Only the last message in the list opens expanded; the
                // others show a one-line preview until clicked.
                expandedByDefault = m == ordered.last(),
                bodyView = bodyView,
                delivery = delivery[m.id],
            )
        }
        // Messages still being sent for this conversation.
        item(key = "outbox") { ThreadOutbox(vm, detail.thread.id) }
        // The correspondent is composing a reply.
        item(key = "typing") { TypingLine(vm, detail.thread.id) }
        // These String keys cannot collide with the message keys above, because a String never
        // equals a Long id.
        item(key = "reply-buttons") { ReplyButtons(vm, detail.thread.id) }
    }
}

/**
 * The reply / reply-all / forward buttons under the messages. Whether an open
 * tab already edits a reply to this conversation is told apart by
 * [br.com.pritetec.inbox.ui.composer.ComposerState.threadId].
 */
@Composable
private fun ReplyButtons(vm: MainViewModel, threadId: Long) {
    // Read on every recompose so the "already open" note follows the tabs.
    val open = vm.tabs.collectAsState().value.firstOrNull {
        // The first open tab whose composer is on this thread wins. The result is null when no tab
        // matches.
        it.state.value.threadId == threadId
    }
    FlowRow(
        modifier = Modifier.padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        FilledTonalButton(onClick = { vm.reply(ComposeMode.Reply) }) {
            Text("Responder")
        }
        OutlinedButton(onClick = { vm.reply(ComposeMode.ReplyAll) }) {
            Text("Responder a todos")
        }
        OutlinedButton(onClick = { vm.reply(ComposeMode.Forward) }) {
            Text("Encaminhar")
        }
        // Tells the user a reply to this conversation is already open in
        // another tab.
        if (open != null) {
            Text("resposta aberta em outra aba",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.tertiary)
        }
    }
}

/**
 * One message. Collapsed shows a one-line preview with no body view at all;
 * expanded shows the body and the attachments.
 */
@Composable
private fun MessageCard(
    vm: MainViewModel,
    m: Message,
    imagesAllowed: Boolean,
    expandedByDefault: Boolean,
    bodyView: MailBodyView,
    delivery: DeliveryBadge? = null,
) {
    // Keyed by message id only, so a later change to expandedByDefault does not collapse or expand
    // a card that has already been composed. When a new message becomes last, the previous last
    // one stays as it was. Plain remember also means that a card scrolled out of the lazy list
    // starts again from expandedByDefault when it returns.
    var expanded by remember(m.id) { mutableStateOf(expandedByDefault) }
    // Download progress by attachment id, for the attachment chips.
    val downloads by vm.downloads.collectAsState()

    // My own sent messages get a subtle tint so a long thread is scannable.
    val cardColor = if (m.direction == "out") MaterialTheme.colorScheme.surfaceContainerLow
                    else MaterialTheme.colorScheme.surface
    // What the body is painted with: the card's color, with its tonal
    // elevation filled in.
    val bodyBackground = if (m.direction == "out") cardColor
                         else MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp)

    // Material 3 tints a Surface for tonalElevation only when its color is colorScheme.surface.
    // That is why incoming cards paint their body with surfaceColorAtElevation(1.dp), while
    // outgoing cards on surfaceContainerLow use cardColor unchanged.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        shape = MaterialTheme.shapes.medium,
        color = cardColor,
        tonalElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            MessageHeader(vm, m, delivery, expanded, onToggle = { expanded = !expanded })

            if (!expanded) {
                // Cheap single-line preview from the plain-text part, with
                // whitespace collapsed.
                val raw = m.bodyText ?: ""
                // Collapses every whitespace run to one space and keeps at most 200 characters
                // before ellipsizing. For example, "Olá,\n\n  tudo bem?" becomes "Olá, tudo bem?".
                // A null bodyText gives an empty preview line.
                val preview = raw.replace(Regex("\\s+"), " ").take(200)
                Text(
                    text = preview,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                Gap()
                MessageBody(vm, m, imagesAllowed, bodyBackground, bodyView)
                // Inline parts (images referenced by cid) aren't listed separately.
                val files = m.attachments.filterNot { it.inline && it.contentId != null }
                if (files.isNotEmpty()) {
                    Gap()
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The list handed over is what the viewer pages through.
                        files.forEach { AttachmentChip(vm, it, downloads[it.id], files) }
                    }
                }
            }
        }
    }
}

/**
 * The header row: sender on the left (addresses when expanded), then the
 * delivery chip, the date and time, and the expand chevron on the far right.
 */
@Composable
private fun MessageHeader(
    vm: MainViewModel,
    m: Message,
    delivery: DeliveryBadge?,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(m.from?.display() ?: "(sem remetente)",
                style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            if (expanded) {
                AddressLine("Para: ${Addresses.format(m.to)}")
                if (m.cc.isNotEmpty()) AddressLine("Cc: ${Addresses.format(m.cc)}")
                // "Responder a" only when it differs from the From address.
                if (m.replyTo.isNotEmpty() && m.replyTo.map { it.address } != listOfNotNull(m.from?.address)) {
                    AddressLine("Responder a: ${Addresses.format(m.replyTo)}")
                }
            }
        }
        // Delivery state for a sent message; null renders nothing.
        delivery?.let { DeliveryChip(it, Modifier.padding(end = 8.dp)) }
        Text(
            text = vm.platform.formatDateTime(m.date),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        TextButton(onClick = onToggle) {
            FaIcon(
                if (expanded) FaGlyph.ChevronDown else FaGlyph.ChevronRight,
                contentDescription = if (expanded) "Recolher" else "Expandir",
            )
        }
    }
}

@Composable
private fun AddressLine(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * An attachment chip: name, size, an optional warning, open / save buttons
 * and an inline progress bar while a download is under way.
 */
@Composable
private fun AttachmentChip(
    vm: MainViewModel,
    att: AttachmentInfo,
    dl: br.com.pritetec.inbox.ui.main.DownloadState?,
    siblings: List<AttachmentInfo>,
) {
    // Keyed by filename, so the display name is recomputed only when the filename changes.
    val name = remember(att.filename) { AttachmentPolicy.displayName(att.filename) }
    // Keyed by the two things it reads, so it's recomputed only then.
    val warning = remember(att.filename, att.mime) { AttachmentPolicy.warningText(att.filename, att.mime) }
    // Whether the "open anyway?" dialog is showing.
    var confirm by remember(att.id) { mutableStateOf(false) }
    Surface(
        // The body opens the viewer.
        onClick = { vm.attachments.view(att, siblings) },
        shape = MaterialTheme.shapes.small,
        color = if (warning != null) MaterialTheme.colorScheme.errorContainer
        else MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp).widthIn(max = 320.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FaIcon(FaGlyph.Paperclip, contentDescription = null, modifier = Modifier.padding(end = 4.dp))
                Text(name, style = MaterialTheme.typography.bodySmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                Text(" ${formatBytes(att.size)}",
                    style = MaterialTheme.typography.labelSmall)
            }
            if (warning != null) {
                Text(warning,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onErrorContainer)
            }
            Row(verticalAlignment = Alignment.Top) {
                // "Abrir" asks first when the filename needs it (see
                // AttachmentPolicy); "Salvar" never does.
                TextButton(onClick = {
                    if (AttachmentPolicy.needsConfirmation(att.filename, att.mime)) confirm = true
                    else vm.openAttachment(att)
                }) { Text("Abrir") }
                TextButton(onClick = { vm.saveAttachment(att) }) { Text("Salvar como…") }
            }
            // Progress bar while the download has no file yet.
            if (dl != null && dl.path == null) {
                DownloadProgress(dl)
            }
        }
    }
    if (confirm) {
        // Accepting closes the dialog first and then opens with the second argument true. This is
        // the only place that passes it, and only after the user confirmed.
        OpenAttachmentDialog(att, name,
            onOpen = { vm.openAttachment(att, true) },
            onClose = { confirm = false })
    }
}

/** The chip's progress bar — or the error, if the download failed. */
@Composable
private fun DownloadProgress(dl: br.com.pritetec.inbox.ui.main.DownloadState) {
    // A failed download shows its error in place of the progress bar.
    if (dl.error != null) {
        Text("Falhou: ${dl.error} (tente de novo para continuar)",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall)
    } else {
        ByteProgress(dl.received, dl.total)
    }
}

/** What is actually about to run — and that the filename may be a lie. */
@Composable
private fun OpenAttachmentDialog(
    att: AttachmentInfo,
    name: String,
    onOpen: () -> Unit,
    onClose: () -> Unit,
) {
    val ext = AttachmentPolicy.realExtension(att.filename).ifEmpty { "(sem extensão)" }
    val risk = AttachmentPolicy.risk(att.filename)
    val mismatch = AttachmentPolicy.mimeMismatch(att.filename, att.mime)
    ConfirmDialog(
        title = "Abrir este anexo?",
        confirmLabel = "Abrir mesmo assim",
        onConfirm = { onClose(); onOpen() },
        onDismiss = onClose,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Arquivo: $name")
            Text("Extensão real: .$ext", fontWeight = FontWeight.SemiBold)
            if (risk != null) Text("É um ${risk.label}.")
            if (mismatch) {
                Text(mismatchWarning(att.mime))
            }
            Text("Só abra se você conhece o remetente e esperava este arquivo. " +
                "Na dúvida, use “Salvar como…”.")
        }
    }
}

/**
 * The expanded body. When remote images are blocked, a bar offers to load
 * them for this message.
 */
@Composable
private fun MessageBody(vm: MainViewModel, m: Message, imagesAllowed: Boolean,
                        bodyBackground: Color,
                        bodyView: MailBodyView) {
    val theme = rememberMailTheme(bodyBackground)
    // The document is rebuilt when the message, either body, the image permission or the theme
    // changes. For example, a switch to dark mode repaints an already open body.
    val document = remember(m.id, m.bodyHtml, m.bodyText, imagesAllowed, theme) {
        MailDocuments.build(m.bodyHtml, m.bodyText, imagesAllowed, theme)
    }
    // The bar follows what the built document reports, not the imagesAllowed argument.
    if (!document.imagesAllowed) {
        BlockedImagesBar(
            count = document.remoteImages,
            modifier = Modifier.padding(bottom = 8.dp),
            onLoad = { vm.allowImages(m.id) },
        )
    }
    // The fourth argument is a no-op: the reported value isn't used here.
    bodyView.Show(
        m,
        document,
        vm::openLink,
        { },
        Modifier.fillMaxWidth(),
    )
}
