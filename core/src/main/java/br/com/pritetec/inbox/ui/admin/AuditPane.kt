package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.AuditPage
import br.com.pritetec.inbox.api.AuditReply
import br.com.pritetec.inbox.api.AuditUser
import br.com.pritetec.inbox.send.DeliveryBadges
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.ConfigPage
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.SelectField
import br.com.pritetec.inbox.ui.components.StatTile
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/** "Respostas" — o que cada usuário respondeu pelo Inbox nas contas dos projetos
 *  que você administra. Filtro em cascata Projeto → Usuário (trocar o projeto limpa o
 *  usuário); cada resposta expande o texto completo sob demanda e, quando tem thread,
 *  abre a conversa. */
@Composable
fun AuditPane(vm: AdminViewModel, onOpenThread: (Long) -> Unit) {
    val ui = rememberFormRunner()

    var projectId by remember { mutableStateOf<Long?>(null) }
    var userId by remember { mutableStateOf<Long?>(null) }
    /** A página carregada (crescida por "Carregar mais"). */
    var page by remember { mutableStateOf(AuditPage()) }
    /** Usuários para o filtro de usuário e para os destaques de quem mais respondeu. */
    var repliers by remember { mutableStateOf(page.users) }

    // Recarrega do topo sempre que o filtro (projeto/usuário) muda.
    LaunchedEffect(projectId, userId) {
        ui.run {
            val loaded = vm.loadAudit(projectId, userId)
            page = loaded
            // The user list is replaced only when no user is selected, so the user menu and the
            // top-replier tiles keep every user of the chosen project.
            if (userId == null) repliers = loaded.users
        }
    }
    val projects = rememberAdminProjects(vm, true)

    ConfigPage {
        PageHeader(
            "Respostas da equipe",
            "O que cada usuário respondeu pelo Inbox nas contas dos projetos que você administra.",
            FaGlyph.MessageLines,
        )

        SectionCard("Filtro", trailing = FaGlyph.Filter) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SelectField(
                    label = "Projeto",
                    value = projects.firstOrNull { it.id == projectId }?.name ?: "Todos",
                    modifier = Modifier.weight(1f),
                ) { close ->
                    CompactMenuItem({ Text("Todos") }, onClick = { projectId = null; userId = null; close() })
                    projects.forEach { p ->
                        CompactMenuItem({ Text(p.name) }, onClick = { projectId = p.id; userId = null; close() })
                    }
                }
                SelectField(
                    label = "Usuário",
                    value = repliers.firstOrNull { it.id == userId }?.name ?: "Todos",
                    modifier = Modifier.weight(1f),
                ) { close ->
                    CompactMenuItem({ Text("Todos") }, onClick = { userId = null; close() })
                    repliers.forEach { u ->
                        CompactMenuItem({ Text("${u.name} (${u.replies})") }, onClick = { userId = u.id; close() })
                    }
                }
            }
            TopRepliers(repliers)
        }

        ui.error?.let { ResultBanner(it, false) }

        SectionCard(
            "Respostas",
            subtitle = "Da mais nova para a mais antiga",
            trailing = FaGlyph.Reply,
        ) {
            // Hidden while loading, so the empty message does not flash before the first result
            // arrives.
            if (page.items.isEmpty() && !ui.busy)
                InfoText("Nenhuma resposta enviada pelo Inbox neste filtro.")
            page.items.forEachIndexed { i, reply ->
                if (i > 0) HorizontalDivider()
                ReplyRow(vm, reply, onOpenThread)
            }
            // Paginação pelo cursor da página, com o filtro vigente; some quando não há mais página.
            page.nextBefore?.let { cursor ->
                TextButton(enabled = !ui.busy, onClick = {
                    ui.run {
                        // Uses the current project and user filter, so later pages stay in the
                        // same filter as the first.
                        val next = vm.loadAudit(projectId, userId, before = cursor)
                        // Appends to the page already shown instead of replacing it. The cursor
                        // was read from the page when this button was composed.
                        page = mergeAudit(page, next)
                    }
                }) {
                    Text("Carregar mais")
                }
            }
        }
    }
}

@Composable
private fun ReplyRow(
    vm: AdminViewModel,
    r: AuditReply,
    onOpenThread: (Long) -> Unit,
) {
    // Each row has its own runner, so a failed text load shows its banner inside that row and does
    // not touch the page-level error or busy state.
    val ui = rememberFormRunner()
    /** Texto completo carregado sob demanda (null = mostra o resumo que já veio na lista). */
    var fullText by remember(r.id) { mutableStateOf<String?>(null) }
    val c = MaterialTheme.colorScheme

    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Quem respondeu + onde + quando + o estado de entrega.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(r.user.name, fontWeight = FontWeight.SemiBold, color = c.onSurface)
            // listOfNotNull drops the date when sentAt is null, so no empty " · " segment appears.
            Text(
                " · " + listOfNotNull(
                    r.project.name,
                    r.sentAt?.let { vm.formatDate(it) },
                    DeliveryBadges.stage(r.status, r.deliveryStatus).label,
                ).joinToString(" · "),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant,
            )
        }

        // A blank subject, including one of only spaces, shows a placeholder instead of an empty
        // line.
        Text(r.subject.ifBlank { "(sem assunto)" }, style = MaterialTheme.typography.bodyMedium, color = c.onSurface)
        Text("Para ${r.to.joinToString(", ")} · de ${r.accountEmail}",
            style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant)

        // Texto: resumo da lista → completo sob demanda (toque na linha expande, ou o botão).
        Text(
            fullText ?: r.preview,
            style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant,
            modifier = Modifier.clickable(enabled = fullText == null) {
                ui.run { fullText = vm.loadAuditReplyText(r.id) }
            },
        )
        Row {
            // The button disappears once the full text is loaded, matching the tap on the text.
            if (fullText == null) {
                TextButton(onClick = { ui.run { fullText = vm.loadAuditReplyText(r.id) } }) {
                    Text("Ler completa")
                }
            }
            // Atalho da resposta para a conversa registrada, quando há vínculo.
            r.threadId?.let { tid ->
                TextButton(onClick = { onOpenThread(tid) }) { Text("Ver conversa") }
            }
        }
        ui.error?.let { ResultBanner(it, false) }
    }
}


/** Quem mais respondeu no filtro atual (até 4). */
@Composable
private fun TopRepliers(users: List<AuditUser>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        maxItemsInEachRow = if (LocalNarrowWindow.current) 2 else 4,
    ) {
        // The sort is stable, so users with equal counts keep the order they came in. The top four
        // fill two rows of two on a narrow window, or one row of four otherwise.
        users.sortedByDescending { it.replies }.take(4).forEach { u ->
            StatTile(u.replies.toString(), label = u.name, modifier = Modifier.weight(1f))
        }
    }
}
