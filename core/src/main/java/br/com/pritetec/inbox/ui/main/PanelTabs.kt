/*
 * Renders the contact and history tabs of a side panel for the selected thread. When nothing is
 * open, each tab falls back to PanelEmpty. ContactTab shows a contact card plus project details
 * when the thread has a linked contact, and otherwise lists the raw participants. PersonHeading is
 * shared by both paths: it loads an optional photo through LocalFieldActions and shows an initial
 * avatar until a photo arrives. HistoryTab lists the thread's events newest first, preceded by the
 * project user's other threads when the thread belongs to a project.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.DataNodes
import br.com.pritetec.inbox.api.ThreadContact
import br.com.pritetec.inbox.api.ThreadEvent
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.ui.components.Avatars
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.reader.ThreadLabels

/** Tag de teste da foto em [PersonHeading]. */
const val PERSON_PHOTO_TAG = "person-photo"

@Composable
fun ContactTab(vm: MainViewModel, t: ThreadSummary?, onConfirm: (Boolean) -> Unit) {
    // Without a selected thread the tab shows only the placeholder and returns before any scroll
    // container is built.
    if (t == null) { PanelEmpty(FaGlyph.AddressCard, "Abra uma conversa para ver o contato."); return }
    PanelScroll {
        val contact = t.contact
        if (contact != null) {
            // Reads the current snapshot of the project list and matches it by id, so the name is
            // null when no loaded project has the thread's projectId.
            val projectName = vm.app.inbox.projects.value.firstOrNull { it.id == t.projectId }?.name
            // The history callback is bound here to vm.history.conversationsWith, so ContactCard
            // only reports which address was chosen.
            ContactCard(contact, projectName, onConfirm) { mail -> vm.history.conversationsWith(mail) }
            ProjectContactDetails(vm, t.id)
        } else {
            Participants(t)
        }
    }
}

@Composable
private fun ContactCard(c: ThreadContact, project: String?, onConfirm: (Boolean) -> Unit, onHistory: (String) -> Unit) {
    PanelCard {
        // Title falls back from name to email to the fixed label. The email goes in the detail
        // line only when a name exists, so it never appears twice; with name null and email "a@b",
        // the title is "a@b" and the detail is null.
        PersonHeading(c.name ?: c.email ?: "Contato", if (c.name != null) c.email else null)
        // listOfNotNull drops any entry for which DataNodes.value returns null, so the grid shows
        // only rows it can build.
        PropertyGrid(
            listOfNotNull(
                DataNodes.value("contact.external_id", "ID no projeto", c.externalId),
                DataNodes.value("contact.ticket", "Ticket", c.ticketCode),
                DataNodes.value("contact.link", "Vínculo", if (c.pending) "Provável (a confirmar)" else "Confirmado",
                    "badge", if (c.pending) "warning" else "success"),
                DataNodes.value("contact.project", "Projeto", project),
            ),
        )
        // Confirm and reject appear only while the link is pending; they call onConfirm with true
        // and false respectively.
        if (c.pending) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { onConfirm(true) }) { Text("Confirmar") }
                TextButton(onClick = { onConfirm(false) }) { Text("Rejeitar") }
            }
        }
        // The history shortcut needs an address to query, so it is hidden for contacts without an
        // email.
        c.email?.let { mail ->
            TextButton(onClick = { onHistory(mail) }) { Text("Conversas deste contato") }
        }
    }
}

@Composable
private fun Participants(t: ThreadSummary) {
    SectionCard("Participantes", null, FaGlyph.AddressCard, "Conversa sem vínculo com um contato de projeto.", true) {
        t.participants.forEach { p ->
            val named = !p.name.isNullOrBlank()
            PersonHeading(if (named) p.shortName() else p.address, if (named) p.address else null, small = true)
        }
        // The hint to use the user tab only makes sense when the thread belongs to a project.
        if (t.projectId != null) {
            InfoText("Para ligar a um usuário do projeto ou criar o contato, use a aba Usuário.")
        }
    }
}

/**
 * Cabeçalho de pessoa: foto (quando houver) ou avatar inicial, nome e e-mail.
 * [small] controla o tamanho — `false` para o painel do contato, `true` para a
 * lista de participantes.
 */
@Composable
fun PersonHeading(
    title: String,
    detail: String?,
    small: Boolean = false,
    /** URL da foto. Quando carrega, substitui o avatar inicial e abre a foto
     *  em tamanho real via `viewMedia` ao clicar. */
    photoUrl: String? = null,
) {
    val colors = MaterialTheme.colorScheme
    val actions = LocalFieldActions.current
    // Starts as null and reloads whenever photoUrl or actions change, so the initial avatar shows
    // until loading finishes. It stays null when there are no actions or no loadImage handler.
    val photo by produceState<ImageBitmap?>(null, photoUrl, actions) {
        value = if (photoUrl != null && actions != null) actions.loadImage?.invoke(photoUrl) else null
    }
    val avatarSize = if (small) 34.dp else 48.dp
    Row(horizontalArrangement = Arrangement.spacedBy(if (small) 10.dp else 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The click target, hand cursor and test tag are attached only after a photo has actually
        // loaded, so a plain avatar is never clickable.
        val clickable = if (photo != null && photoUrl != null && actions != null) {
            Modifier
                .testTag(PERSON_PHOTO_TAG)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable { actions.viewMedia(photoUrl, "image", listOf(photoUrl)) }
        } else Modifier
        // Clipping comes before the background and the click modifier, so both the fill and the
        // touch area follow the circle.
        Box(
            modifier = Modifier
                .size(avatarSize)
                .clip(CircleShape)
                .background(colors.primaryContainer)
                .then(clickable),
            contentAlignment = Alignment.Center,
        ) {
            val p = photo
            if (p != null) {
                Image(
                    bitmap = p, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    Avatars.initial(title),
                    color = colors.onPrimaryContainer,
                    fontWeight = FontWeight.SemiBold,
                    style = if (small) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleMedium,
                )
            }
        }
        // Weight gives the text column all the width left after the avatar.
        Column(Modifier.weight(1f)) {
            SelectionContainer {
                Text(title, color = colors.onSurface, fontWeight = FontWeight.SemiBold, style = if (small) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleLarge)
            }
            detail?.let { SelectionContainer { Text(it, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } }
        }
    }
}

@Composable
fun HistoryTab(
    vm: MainViewModel,
    events: List<ThreadEvent>,
    thread: ThreadSummary? = null,
) {
    // The placeholder needs both conditions, so events passed without a thread are still listed.
    if (thread == null && events.isEmpty()) { PanelEmpty(FaGlyph.ClockRotateLeft, "Abra uma conversa para ver o histórico."); return }
    PanelScroll {
        // Conversas do mesmo usuário do projeto.
        if (thread?.projectId != null) {
            // The smart cast from the null check above makes thread non-null here.
            UserThreads(vm, thread.id)
        }
        SectionCard(
            "Eventos desta conversa",
            null,
            FaGlyph.ClockRotateLeft,
            if (events.isEmpty()) "Sem eventos nesta conversa." else null,
            true,
        ) {
            // sortedByDescending returns a new list, so events are shown newest first without
            // reordering the caller's list.
            events.sortedByDescending { it.createdAt }.forEach { EventRow(vm, it) }
        }
    }
}

@Composable
private fun EventRow(vm: MainViewModel, e: ThreadEvent) {
    val colors = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The 6dp top padding lowers the marker from the row's top edge toward the first line of
        // text.
        Box(Modifier.padding(top = 6.dp).size(8.dp).clip(CircleShape).background(colors.primary))
        Column(Modifier.weight(1f)) {
            Text(ThreadLabels.event(e), color = colors.onSurface, style = MaterialTheme.typography.bodyMedium)
            Text(
                "${e.user?.name ?: "Sistema"} · ${vm.platform.formatDateTime(e.createdAt)}",
                color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
