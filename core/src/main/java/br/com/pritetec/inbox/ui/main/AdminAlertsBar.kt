/*
 * Shows two admin alerts on the main screen, both driven by state flows on the view model's alerts
 * object. Blocked accounts get one error-colored bar each, and pending registrations get a
 * tip-wrapped button that shows their count. Each widget collects its flow as Compose state, so it
 * recomposes whenever its list changes. Taps go out only through onOpen, as an AdminTarget that
 * names the tab to open and, for a blocked account, the account id.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.admin.AdminTarget
import br.com.pritetec.inbox.ui.admin.pendingRegistrationsText
import br.com.pritetec.inbox.ui.components.AdaptiveHeader
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Tip

/**
 * Every blocked-account bar carries this same tag, so tests can find all the bars but cannot tell
 * them apart by tag.
 */
const val AUTH_BLOCKED_BAR_TAG = "auth-blocked-bar"

/** Uma faixa por conta bloqueada. Toque abre Contas e projetos com a conta
 *  selecionada para corrigir a senha. */
@Composable
fun AuthBlockedBar(vm: MainViewModel, onOpen: (AdminTarget) -> Unit) {
    val blocked by vm.app.alerts.blockedAccounts.collectAsState()
    val scheme = MaterialTheme.colorScheme
    // An empty list renders nothing; otherwise each entry gets its own full-width bar, stacked in
    // list order.
    blocked.forEach { b ->
        val open = remember(onOpen, b) { { onOpen(AdminTarget(tab = AdminTarget.ACCOUNTS, accountId = b.accountId)) } }
        // The surface and the trailing button share one open lambda, remembered per onOpen and
        // entry, so both taps open the same account.
        Surface(
            modifier = Modifier.fillMaxWidth().testTag(AUTH_BLOCKED_BAR_TAG).clickable(onClick = open),
            color = scheme.errorContainer,
        ) {
            AdaptiveHeader(modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp), spacing = 8.dp,
                leading = {
                    FaIcon(FaGlyph.TriangleExclamation, null, color = scheme.onErrorContainer)
                },
                title = { Text(b.notice, style = MaterialTheme.typography.bodySmall, color = scheme.onErrorContainer, fontWeight = FontWeight.SemiBold) },
                trailing = { TextButton(onClick = open) { Text("Corrigir senha", color = scheme.onErrorContainer, fontWeight = FontWeight.Bold) } })
        }
    }
}

/** Contagem de cadastros pendentes; ao tocar, abre Contas e projetos na
 *  aba Projetos. Não aparece sem pendentes. */
@Composable
fun PendingRegistrationsIndicator(vm: MainViewModel, onOpen: (AdminTarget) -> Unit) {
    val pendentes by vm.app.alerts.registrations.collectAsState()
    // Returning before Tip means neither the tooltip nor the button is composed while nothing is
    // pending.
    if (pendentes.isEmpty()) return
    Tip("Projetos pediram cadastro automático: ative ou recuse em Contas e projetos › Projetos.") {
        val open = remember(onOpen) { { onOpen(AdminTarget(tab = AdminTarget.PROJECTS)) } }
        TextButton(onClick = open) {
            FaIcon(FaGlyph.UserPlus, null, color = MaterialTheme.colorScheme.tertiary, modifier = Modifier.padding(end = 6.dp))
            // The label depends only on the count; for example, three pending entries pass 3.
            Text(pendingRegistrationsText(pendentes.size), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.tertiary)
        }
    }
}
