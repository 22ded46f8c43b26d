/*
 * Draws the header above an open conversation: subject and date, sender with actions, recipient
 * lines, label chips and a pending-contact banner. ThreadHeader derives the thread, the edit
 * permission, the "mine" flag and the latest message, then packs them into a HeaderView. In
 * reduced mode it draws only a one-line subject. Otherwise it hands everything to
 * ThreadHeaderContent inside BoxWithConstraints, whose width picks the HeaderLayout that every row
 * follows. ThreadHeader owns and passes down three pieces of state: recipientsOpen and details,
 * both reset per thread, and the cut map, reset per latest message, which MetaLine fills through
 * HoverText's onCut callback so the recipients chevron can appear.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import br.com.pritetec.inbox.api.Address
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import br.com.pritetec.inbox.api.ThreadContact
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.labels.LabelChip
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import br.com.pritetec.inbox.ui.components.Chip
import androidx.compose.material3.ColorScheme
import br.com.pritetec.inbox.ui.components.AdaptiveHeader

/**
 * Same text as the prefix MetaLine puts before each recipient label in its test tag, so the Cc
 * line is tagged reader-meta-Cc.
 */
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
    // Keyed on the projects list as well as the project id, so the "organize" check is rerun
    // whenever the collected projects flow emits a new list.
    val canEdit = remember(projects, t.projectId) { vm.app.can(t.projectId, "organize") }
    // The non-null check means an unassigned thread is never counted as mine, even when no user is
    // signed in and both ids are null.
    val mine = t.assignedUserId != null && t.assignedUserId == vm.app.session.user?.id
    // The last message after chronological ordering; null when the thread has no messages, in
    // which case no date and no recipient lines are drawn.
    val latest = remember(detail.messages) { ConversationDocuments.chronological(detail.messages).lastOrNull() }
    // Recipients collapsed by default; reset for each thread.
    var recipientsOpen by remember(t.id) { mutableStateOf(false) }
    // Per-message recipient state; any open entry counts as expanded.
    val cut = remember(latest?.id) { mutableStateMapOf<String, Boolean>() }
    // True once the user has opened the recipients, or when any label has recorded true in cut;
    // for example cut = {Para=false, Cc=true} gives true.
    val canExpand = recipientsOpen || cut.values.any { it }
    // These four values are read back downstream as latest, recipientsOpen, canExpand and
    // toggleRecipients.
    val view = HeaderView(
        latest,
        recipientsOpen,
        canExpand,
        { recipientsOpen = !recipientsOpen },
    )

    // The reduced path returns before details is created, so only the full header keeps that
    // state.
    if (reduced) {
        // Reduced: compact one-line subject with the latest message's date.
        Box(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The Tiny layout with oneLine gives a titleMedium subject capped at one line; details
            // stays null, so no chevron text follows the date.
            SubjectLine(
                t.subject,
                latest?.let { vm.platform.formatDateTime(it.date) },
                HeaderLayout.Tiny,
                oneLine = true,
            )
        }
        return
    }

    // Keyed on the thread id, so opening another thread starts with the compact details collapsed
    // again.
    val details = remember(t.id) { mutableStateOf(false) }

    // BoxWithConstraints supplies the maxWidth that ThreadHeaderContent turns into a HeaderLayout;
    // a null trailing becomes an empty lambda.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 8.dp, end = 8.dp, bottom = 6.dp),
    ) { ThreadHeaderContent(details, vm, t, canEdit, mine, view, latest, trailing ?: {}, cut) }
}

/**
 * True only when the screen is in single-pane mode and the device setting for a reduced reader
 * header is on; both flows are collected, so a change in either recomposes the caller.
 */
@Composable
internal fun headerReduced(vm: MainViewModel): Boolean {
    val single = vm.screen.singlePane.collectAsState()
    val settings = vm.app.device.settings.collectAsState()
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
    // The subject is built as a lambda, so each branch can give it its own modifier: a weight in
    // the row, full width in the column.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val title: @Composable (Modifier) -> Unit = { m ->
        SubjectLineSelection(subject, layout, oneLine, m)
    }
    if (layout == HeaderLayout.Wide) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f lets the subject take all width the date does not need, so the date keeps
            // its natural size at the right edge.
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
            // The chevron text is appended to the date, so when there is no date (no latest
            // message) the tap hint disappears as well.
            val chevron = when (details) {
                null -> ""
                true -> " · menos ▴"
                false -> " · detalhes ▾"
            }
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

/**
 * Lays out the sender block and ReaderActions according to the layout: side by side when Wide,
 * stacked otherwise.
 */
@Composable
private fun SenderLine(
    vm: MainViewModel,
    t: ThreadSummary,
    canEdit: Boolean,
    view: HeaderView,
    layout: HeaderLayout
) {
    val sender: @Composable (Modifier) -> Unit = { mod ->
        SenderLineContent(view, vm, t, mod)
    }
    if (layout == HeaderLayout.Wide) {
        // Wide: one row — sender takes whatever is left (weight), actions beside it.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            sender(Modifier.weight(1f))
            ReaderActions(vm, t, canEdit, view)
        }
    } else {
        // Other layouts: sender takes the full width above, actions below right‑aligned.
        sender(Modifier.fillMaxWidth())
        // In non-wide layouts the actions get their own full-width row, pushed to the end.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Only the Tiny layout passes compact as true. Other non-wide layouts show the
            // actions at their default.
            ReaderActions(vm, t, canEdit, view, compact = layout == HeaderLayout.Tiny)
        }
    }
}

/**
 * Shows one MetaLine per recipient field of message m, plus a chevron that toggles all lines
 * between one line and full height.
 */
@Composable
private fun Recipients(m: Message, view: HeaderView, cut: MutableMap<String, Boolean>) {
    val open = view.recipientsOpen
    // Lowercased so the Reply-To comparison below ignores case.
    val sender = m.from?.address?.lowercase()
    // Reply-To is only listed when it differs from the sender.
    val replyTo = m.replyTo.takeIf {
        it.isNotEmpty() && it.map { a -> a.address.lowercase() } != listOfNotNull(sender)
    }
    // "Para" is always listed, even when m.to is empty, so MetaLine then shows an em dash; Cc and
    // Cco appear only when non-empty.
    val lines = listOfNotNull(
        "Para" to m.to,
        if (m.cc.isNotEmpty()) "Cc" to m.cc else null,
        if (m.bcc.isNotEmpty()) "Cco" to m.bcc else null,
        replyTo?.let { "Responder a" to it },
    )
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            lines.forEach { (label, list) ->
                val onCut = remember(cut, label) {
                    { v: Boolean -> updateCut(cut, label, v) }
                }
                MetaLine(label, list, open, onCut)
            }
        }
        // The chevron shows only when something can be expanded, and it stays while the lines are
        // open so the user can collapse them again.
        if (view.canExpand) {
            IconAction(
                icon =
                    if (open) FaGlyph.ChevronDown else FaGlyph.ChevronRight,
                tip = if (open) "Recolher os destinatários" else "Mostrar todos os destinatários",
                onClick = remember(view) { { view.toggleRecipients() } },
            )
        }
    }
}

// Draws a labelled row of addresses with a hover-able value; an em dash stands in when there are none.
@Composable
private fun MetaLine(
    label: String,
    addresses: List<Address>,
    open: Boolean,
    onCut: (Boolean) -> Unit,
) {
    // Addresses are joined with ", " using Address.display(); an empty list gives the em dash.
    val full = addresses.joinToString(separator = ", ") { addressText(it) }.ifEmpty { "\u2014" }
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
        HoverText(
            text = full,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = if (open) Int.MAX_VALUE else 1,
            onCut = { shown ->
                onCutChange(open, onCut, shown)
            },
        )
    }
}

/**
 * Chip com a categoria da conversa. Com permissão de edição e categorias no projeto da conversa,
 * abre um menu para trocá-la.
 */
@Composable
private fun CategoryChip(vm: MainViewModel, t: ThreadSummary, canEdit: Boolean) {
    val categories by vm.app.inbox.categories.collectAsState()
    var catMenu by remember { mutableStateOf(false) }
    // The menu lists only categories of the thread's own project, while the chip label below
    // searches all categories by id.
    val projectCategories = categories.filter { category ->
        category.projectId == t.projectId
    }
    val current = categories.firstOrNull { it.id == t.categoryId }

    Box(contentAlignment = Alignment.TopStart) {
        AssistChip(
            onClick = { if (canEdit && projectCategories.isNotEmpty()) catMenu = true },
            label = {
                Text(current?.name ?: "Atribuir categoria", maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            leadingIcon = { Icon(Icons.AutoMirrored.Filled.Label, contentDescription = null, modifier = Modifier.size(18.dp)) },
        )
        AppMenu(expanded = catMenu, onDismiss = { catMenu = false }) {
            // "Sem categoria" is always the first entry and passes null to setCategory; the
            // divider and project entries follow only when there are any.
            DropdownMenuItem(
                text = { Text("Sem categoria") },
                onClick = {
                    catMenu = false
                    vm.setCategory(null)
                },
            )
            if (projectCategories.isNotEmpty()) {
                HorizontalDivider()
                projectCategories.forEach { category ->
                    DropdownMenuItem(
                        text = { Text(category.name) },
                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.Label, contentDescription = null, modifier = Modifier.size(18.dp)) },
                        onClick = {
                            catMenu = false
                            vm.setCategory(category.id)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Rótulos aplicados à última mensagem da conversa.
 */
@Composable
private fun MessageLabels(vm: MainViewModel) {
    val r by vm.reader.collectAsState()
    val allLabels by vm.app.labels.labels.collectAsState()
    val detail = r.detail
    // Reads the detail from vm.reader rather than a parameter and takes labelIds from its
    // chronologically last message; no detail or no messages gives no chips.
    val labelIds = detail?.messages?.let { ConversationDocuments.chronological(it).lastOrNull() }?.labelIds ?: emptyList()
    // Chips follow the order of the full label list, not the order of labelIds.
    allLabels.filter { labelIds.contains(it.id) }.forEach { lb ->
        LabelChip(lb)
    }
}

/**
 * Aviso de vínculo provável com um contato, com as ações de confirmar ou desfazer.
 */
@Composable
private fun PendingContact(vm: MainViewModel, contact: ThreadContact, canEdit: Boolean) {
    val colors = MaterialTheme.colorScheme
    Surface(
        color = colors.tertiaryContainer,
        contentColor = colors.onTertiaryContainer,
        shape = MaterialTheme.shapes.small,
    ) {
        // Without edit permission only the text shows.
        pendingContactBody(contact, canEdit, vm, colors)
    }
}

// Conteúdo do cabeçalho: assunto, remetente, destinatários, rótulos e contato pendente.
@Composable
private fun BoxWithConstraintsScope.ThreadHeaderContent(
    details: MutableState<Boolean>,
    vm: MainViewModel,
    t: ThreadSummary,
    canEdit: Boolean,
    mine: Boolean,
    view: HeaderView,
    latest: Message?,
    trailing: @Composable () -> Unit,
    cut: SnapshotStateMap<String, Boolean>,
) {
    // Compact mode needs both the Tiny layout from this box's width and a narrow window from
    // LocalNarrowWindow.
    val layout = HeaderLayout.of(maxWidth)
    val compact = layout == HeaderLayout.Tiny && LocalNarrowWindow.current

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Título + data: sempre parte do cabeçalho. Na janela estreita o toque alterna o modo,
        // expandindo o cabeçalho com as demais informações.
        val toggle = if (compact) {
            // The click lambda is remembered per details holder, so the modifier does not get a
            // new lambda on each recomposition.
            Modifier.clickable(onClick = remember(details) { { details.value = !details.value } })
        } else {
            Modifier
        }
        Box(modifier = toggle, contentAlignment = Alignment.TopStart) {
            val subject = t.subject
            val date = latest?.let { vm.platform.formatDateTime(it.date) }
            // Outside compact mode this is null, so SubjectLine shows no chevron text.
            val detailsShown = if (compact) details.value else null
            SubjectLine(subject, date, layout, detailsShown)
        }

        // Remetente: sempre no cabeçalho.
        SenderLine(vm, t, canEdit, view, layout)

        // Na janela estreita, "Destinatários" e "Rótulos" ficam ocultos até alternar o modo.
        if (compact && !details.value) trailing()
        else {
            latest?.let { Recipients(it, view, cut) }
            LabelsLine(vm, t, canEdit, mine, layout, trailing = trailing)
        }

        // Contato pendente do tópico.
        t.contact?.takeIf { contact -> contact.pending }?.let { contact -> PendingContact(vm, contact, canEdit) }
    }
}

@Composable
private fun SubjectLineSelection(subject: String, layout: HeaderLayout, oneLine: Boolean, modifier: Modifier) {
    androidx.compose.foundation.text.selection.SelectionContainer(modifier) {
        Text(
            subject.ifBlank { "(sem assunto)" },
            style = if (layout == HeaderLayout.Tiny) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = if (oneLine) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun SenderLineContent(view: HeaderView, vm: MainViewModel, t: ThreadSummary, modifier: Modifier) {
    // Builds the sender block from the latest message; it may be null when the thread has no
    // messages.
    val latest = view.latest
    br.com.pritetec.inbox.ui.reader.Sender(
        latest, modifier,
        onAddContact = remember(vm, t) { { address: Address -> vm.mailExtras.addToAgenda(address, t.accountId) } },
        extra = { ConversationsHistoryAction(vm, view.latest, t.accountId) },
        onUnsubscribe = remember(vm) { { m: br.com.pritetec.inbox.api.Message -> vm.mailExtras.askUnsubscribe(m) } },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LabelsLineContent(t: ThreadSummary, vm: MainViewModel, canEdit: Boolean, mine: Boolean, modifier: Modifier) {
    // FlowRow wraps the chips onto extra lines when they do not fit the width.
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp), itemVerticalAlignment = Alignment.CenterVertically) {
        // The category chip is drawn only for threads that belong to a project.
        if (t.projectId != null) {
            CategoryChip(vm, t, canEdit)
        }
        MessageLabels(vm)
        Chip(ThreadLabels.status(t.status))
        // A ticket chip appears only when the linked contact carries a ticket code; it reads
        // "Ticket T-1" for code T-1.
        t.contact?.ticketCode?.let { Chip("Ticket $it") }
        // Assigned threads show either "Atribuída a mim" or "Atribuída", depending on mine.
        if (t.assignedUserId != null) Chip(if (mine) "Atribuída a mim" else "Atribuída")
    }
}

/**
 * Linha de rótulos (categoria, etiquetas, situação) seguida de [trailing]: ao lado dos rótulos
 * no layout largo, embaixo deles nos demais.
 */
@Composable
private fun LabelsLine(
    vm: MainViewModel,
    t: ThreadSummary,
    canEdit: Boolean,
    mine: Boolean,
    layout: HeaderLayout,
    trailing: @Composable () -> Unit,
) {
    // Wide puts trailing in the same row with the chips taking the remaining width; other layouts
    // place trailing underneath.
    if (layout == HeaderLayout.Wide) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            LabelsLineContent(t, vm, canEdit, mine, Modifier.weight(1f))
            trailing()
        }
    } else {
        LabelsLineContent(t, vm, canEdit, mine, Modifier.fillMaxWidth())
        trailing()
    }
}

// Stores the cut state of a recipient line, leaving the map untouched when nothing changed.
private fun updateCut(cut: MutableMap<String, Boolean>, label: String, value: Boolean) {
    // An equal value is not written again, so repeated reports of the same state leave the map
    // untouched.
    if (cut[label] != value) cut[label] = value
}

/**
 * Thin wrapper so MetaLine's join can take the display text of each address.
 */
private fun addressText(address: br.com.pritetec.inbox.api.Address): CharSequence = address.display()

// Changes are only forwarded while the line is not forced open.
private fun onCutChange(open: Boolean, onCut: (Boolean) -> Unit, cut: Boolean) { if (!open) onCut(cut) }

/**
 * Banner for a probable contact link. The name falls back to the email, then to "contato"; an
 * external id is appended, so externalId 42 gives "… (#42)". Only those who can edit get the two
 * actions; others see the text alone.
 */
@Composable
private fun pendingContactBody(
    pending: ThreadContact,
    canEdit: Boolean,
    vm: MainViewModel,
    colors: ColorScheme,
) {
    // The banner text goes in ltext with an empty leading slot, and the buttons go in actions.
    AdaptiveHeader(
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        0.dp,
        leading = { },
        ltext = {
            val who = pending.name ?: pending.email ?: "contato"
            val ref =
                pending.externalId?.let { " (#$it)" }.orEmpty()
            Text(
                "Vínculo provável com $who$ref", style = MaterialTheme.typography.bodyMedium
            )
        },
        actions = {
            if (canEdit) {
                // Calls confirmContact with true for "Confirmar" and with false for "Não é"; both
                // buttons use the container's content colour.
                TextButton(onClick = { vm.confirmContact(true) }) {
                    Text("Confirmar", color = colors.onTertiaryContainer)
                }
                TextButton(onClick = { vm.confirmContact(false) }) {
                    Text("Não é", color = colors.onTertiaryContainer)
                }
            }
        },
    )
}
