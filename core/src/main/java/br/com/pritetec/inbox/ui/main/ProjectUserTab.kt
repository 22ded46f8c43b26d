/*
 * Builds the "Usuário" panel for the open conversation and the list of that user's other
 * conversations. UserTab checks for no conversation, then no project, then details still loading,
 * before it shows either a "no user" card or the user's header and data sections. In every case
 * that gets past loading, it then shows the user link panel. UserTab and UserThreads both read a
 * ContactDetailsLoad from rememberContactDetails for the thread id, using its details, error, busy
 * flag and refresh action. The probable notice and each thread row carry the test tags declared
 * here.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.FieldMedia
import br.com.pritetec.inbox.api.ProjectUserProfile
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.reader.ThreadLabels

/** Test tags do painel Usuário. */
const val USER_PROBABLE_TAG = "user-probable"
/**
 * Joined with the thread id, so thread 42 gets the row tag "user-thread-42" and tests can find one
 * specific row.
 */
const val USER_THREAD_TAG_PREFIX = "user-thread-"

/**
 * Painel "Usuário": mostra o usuário do projeto ligado ao remetente da conversa,
 * com seus dados, um aviso quando o usuário é só provável e o vínculo de usuário.
 */
@Composable
fun UserTab(vm: MainViewModel, t: ThreadSummary?) {
    // Returns before rememberContactDetails is reached, so no details are requested when there is
    // no conversation.
    if (t == null) {
        PanelEmpty(FaGlyph.User, "Abra uma conversa para ver o usuário do projeto.")
        return
    }
    // Conversations outside a project also stop here, before any loading.
    if (t.projectId == null) {
        PanelEmpty(FaGlyph.User, "Conversa fora de projeto: não há usuário do projeto.")
        return
    }
    // The load supplies details, an error message, a busy flag and a refresh action for this
    // thread id.
    val load = rememberContactDetails(vm, t.id)
    val d = load.details
    PanelScroll {
        // The error is shown first and is checked apart from the details, so it appears whether or
        // not details exist.
        load.error?.let { ErrorText(it) }
        // return@PanelScroll leaves only the panel's content lambda, so the user link panel is not
        // shown until details arrive.
        if (d == null) {
            InfoText("Buscando o usuário no projeto…")
            return@PanelScroll
        }
        d.notice?.let { InfoText(it) }

        val user = d.user
        if (user == null) {
            // Nenhum usuário achado: explica o motivo e deixa recarregar.
            SectionCard(
                title = "Nenhum usuário do projeto",
                icon = FaGlyph.User,
                subtitle = if (d.contact == null) {
                    "E-mail recebido direto, sem o formulário: busque o usuário abaixo."
                } else {
                    "O formulário não mandou o usuário e a busca pelo e-mail do remetente " +
                        "não achou cadastro no projeto."
                },
                initiallyExpanded = true,
            ) {
                // With no user found, refreshing is the only action offered, because there is no
                // admin URL to open.
                RefreshButton(load)
            }
        } else {
            // The lambda fills UserHeader's action row, with the refresh button first and then the
            // web button if an admin URL exists.
            UserHeader(user) {
                RefreshButton(load)
                // Abre a página de administração do usuário na web.
                user.adminUrl?.let { url ->
                    TextButton(onClick = { vm.platform.openUrl(url) }) {
                        FaIcon(FaGlyph.Globe, null, Modifier.padding(end = 8.dp))
                        Text("Abrir no painel web")
                    }
                }
            }
            // The notice sits between the header and the data sections, so the warning appears
            // before any account data.
            if (d.probableUser) ProbableNotice()
            // Shows one card per section, in the order allSections returns them.
            for (section in user.allSections) DataSectionCard(section)
        }

        // Vínculo de usuário, mostrado com ou sem usuário achado.
        UserLinkPanel(vm, t, load)
    }
}

/** Botão "Atualizar" do painel Usuário: recarrega os dados do contato. */
@Composable
private fun RefreshButton(load: ContactDetailsLoad) {
    // The button is disabled while a load is running, which prevents overlapping refreshes, and
    // its label changes to match.
    TextButton(onClick = load::refresh, enabled = !load.busy) {
        FaIcon(FaGlyph.ArrowsRotate, null, Modifier.padding(end = 8.dp))
        Text(if (load.busy) "Atualizando…" else "Atualizar")
    }
}

/** Cabeçalho do usuário: nome, id no projeto, ações. */
@Composable
fun UserHeader(user: ProjectUserProfile, actions: @Composable () -> Unit = {}) {
    PanelCard {
        // The photo comes from the user's data and meta through FieldMedia.avatarOf, not from a
        // separate field.
        PersonHeading(
            title = user.title,
            detail = "ID ${user.id} no projeto",
            photoUrl = FieldMedia.avatarOf(user.data, user.meta),
        )
        // FlowRow moves actions onto a new line when the card is too narrow, with 4dp gaps between
        // them.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            actions()
        }
    }
}

/** Aviso de provável usuário, quando a escolha veio do e-mail do remetente. */
@Composable
private fun ProbableNotice() {
    val c = MaterialTheme.colorScheme
    // Uses the tertiary container colours to set the warning apart from the surrounding cards, and
    // carries USER_PROBABLE_TAG for tests.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag(USER_PROBABLE_TAG),
        shape = Sections.itemShape,
        color = c.tertiaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FaIcon(FaGlyph.TriangleExclamation, null, tint = c.onTertiaryContainer)
            Text(
                "Provável usuário: achado pelo e-mail do remetente. Confira antes de " +
                    "usar os dados da conta.",
                color = c.onTertiaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * "Outras conversas deste usuário". Vazia: nada.
 */
@Composable
fun UserThreads(vm: MainViewModel, threadId: Long) {
    // Uses the same rememberContactDetails call as UserTab, with the given thread id.
    val load = rememberContactDetails(vm, threadId)
    // A missing details object or a null otherThreads both become an empty list, so nothing is
    // drawn while loading or when there are no other conversations.
    val threads = load.details?.otherThreads.orEmpty()
    if (threads.isEmpty()) return
    val c = MaterialTheme.colorScheme
    SectionCard(
        title = "Outras conversas deste usuário",
        icon = FaGlyph.MessageLines,
        subtitle = if (threads.size == 1) "1 conversa" else "${threads.size} conversas",
        initiallyExpanded = true,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Each row opens its conversation through vm.openThread when tapped, and its id is
            // part of its test tag.
            for (o in threads) {
                // Clicável: abre a conversa.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(Sections.itemShape)
                        .clickable { vm.openThread(o.id) }
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                        .testTag(USER_THREAD_TAG_PREFIX + o.id),
                ) {
                    // A blank subject is replaced with "(sem assunto)" and cut to one line with an
                    // ellipsis.
                    Text(
                        o.subject.ifBlank { "(sem assunto)" },
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = c.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // listOfNotNull drops whichever part is null, so a row with both shows "date ·
                    // status" and a row without lastMessageAt shows only the status.
                    Text(
                        listOfNotNull(o.lastMessageAt?.let(vm.platform::formatDateTime), ThreadLabels.status(o.status))
                            .joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = c.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
