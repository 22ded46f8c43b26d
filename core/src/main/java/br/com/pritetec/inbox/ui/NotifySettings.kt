/*
 * Renders a settings card where the user picks which mail accounts raise new-mail notifications,
 * one by one or per project group. NotifySection collects accounts, projects and preferences as
 * Compose state. It builds two closures over NotifyAccounts: one reads an account's flag from
 * app.prefs, the other writes a selection. It passes both to ProjectGroupChecks, which draws one
 * group per project owning accounts, plus one group for accounts without a project.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.data.NotifyAccounts
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.SectionCard

/**
 * Escolha de quais contas avisam de e-mail novo, conta a conta ou por projeto.
 */
@Composable
fun NotifySection(app: AppController) {
    val accounts by app.accounts.collectAsState()
    val projects by app.inbox.projects.collectAsState()
    // The value is discarded; reading it is what makes this composable recompose, so the on lambda
    // re-reads prefs after each write.
    app.prefs.prefs.collectAsState().value   // observado p/ refletir mudanças

    val ids = accounts.map { it.id }
    val on = { a: Account -> NotifyAccounts.isOn(app.prefs, a.id) }
    // Every write passes the full list of account ids alongside the selection being changed.
    val set = { sel: List<Long>, v: Boolean -> NotifyAccounts.set(app.prefs, ids, sel, v) }

    SectionCard(
        title = "Notificações de e-mail novo",
        icon = FaGlyph.Envelope,
        subtitle = "Escolha as contas que avisam",
    ) {
        InfoText(
            "Só avisa o que chega na Entrada (Spam nunca). Desmarque as contas que " +
                "recebem muito e não precisam de atenção na hora: os e-mails continuam " +
                "chegando, só sem aviso. Vale no computador e no celular, inclusive com o app fechado.",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { set(ids, true) }) { Text("Notificar todas") }
            TextButton(onClick = { set(ids, false) }) { Text("Limpar tudo") }
        }

        val byProject = accounts.groupBy { it.projectId }
        // Only projects that own at least one account get a group, ordered by name ignoring case.
        projects.filter { it.id in byProject }.sortedBy { it.name.lowercase() }.forEach { p ->
            ProjectGroupChecks(p.name, byProject[p.id].orEmpty(), on, set)
        }
        // Accounts with a null projectId come last, in their own group.
        byProject[null]?.let { ProjectGroupChecks("Contas pessoais", it, on, set) }
    }
}

@Composable
private fun ProjectGroupChecks(
    title: String,
    accs: List<Account>,
    on: (Account) -> Boolean,
    set: (List<Long>, Boolean) -> Unit,
) {
    val ids = accs.map { it.id }
    Column(Modifier.padding(top = 4.dp)) {
        if (accs.size > 1) {
            // The group box shows checked only when every account is on. With 3 accounts and 2 on,
            // it is unchecked; tapping it turns all 3 on.
            CheckRow(title, accs.all { on(it) }, { set(ids, it) })
            accs.forEach { a ->
                Row(Modifier.padding(start = 28.dp), verticalAlignment = Alignment.Top) {
                    // The label is "name · email" when a displayName exists, else the email alone.
                    CheckRow(a.displayName?.let { "$it · ${a.email}" } ?: a.email, on(a), { v -> set(listOf(a.id), v) })
                }
            }
        } else {
            // first() cannot fail here, since groupBy never yields an empty list.
            val a = accs.first()
            Text(title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            CheckRow(a.email, on(a), { set(listOf(a.id), it) })
        }
    }
}
