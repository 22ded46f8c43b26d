/*
 * Loads the admin's unsubscribe requests, grouped by site, once when the card first appears, and
 * lists them under a search field that filters by domain or link. UnsubscribesCard holds all the
 * state: the loaded list, the search text and the one expanded domain. It passes each domain that
 * passes the filter to DomainRow. DomainRow reports clicks back through onToggle and, while
 * expanded, draws one RequestLine per request. Dates are formatted through the view model in both
 * the domain rows and the request lines.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.UnsubscribeDomain
import br.com.pritetec.inbox.api.UnsubscribeRequest
import br.com.pritetec.inbox.api.unsubscribes
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.rememberFormRunner

// Prefixo do testTag da linha de cada domínio.
const val UNSUBSCRIBE_DOMAIN_TAG_PREFIX = "unsubscribe-domain-"

/**
 * Seção "Descadastros pedidos" do painel admin: os pedidos de "Cancelar inscrição"
 * agrupados por site, com a contagem de pedidos e busca por domínio ou link.
 */
@Composable
fun UnsubscribesCard(vm: AdminViewModel) {
    val runner = rememberFormRunner()
    // Null means nothing has loaded yet, which is not the same as an empty list; the empty message
    // below relies on that difference.
    var domains by remember { mutableStateOf<List<UnsubscribeDomain>?>(null) }
    var search by remember { mutableStateOf("") }
    // Holds the domain of the only open row, so opening one row closes whichever was open before.
    var expanded by remember { mutableStateOf<String?>(null) }

    // With a Unit key the load runs once while the card stays in composition, not on every
    // recomposition; whatever the runner records as its error is shown below the search field.
    LaunchedEffect(Unit) {
        runner.run { domains = vm.app.api.unsubscribes() }
    }

    val list = domains
    SectionCard(
        title = "Descadastros pedidos",
        icon = FaGlyph.EnvelopeOpen,
        summary = list?.let { "${it.size} sites, ${it.sumOf { d -> d.count }} pedidos" },
    ) {
        InfoText("Cada \"Cancelar inscrição\" fica guardado aqui. Site com vários pedidos que continua mandando e-mail: bloqueie o domínio.")
        Field(
            label = "Procurar",
            value = search,
            onChange = { search = it },
            placeholder = "domínio ou link",
        )
        runner.error?.let { ResultBanner(it, false) }
        // The search text is trimmed and matched case-insensitively against the domain or any base
        // URL, so " Shop " matches "news.shop.com"; a blank search keeps every domain.
        val filtered = (domains ?: emptyList()).filter { d ->
            search.isBlank() ||
                d.domain.contains(search.trim(), ignoreCase = true) ||
                d.baseUrls.any { it.contains(search.trim(), ignoreCase = true) }
        }
        // This message also shows when the list has entries but the search matches none of them.
        if (domains != null && filtered.isEmpty()) {
            InfoText("Nenhum descadastro pedido.")
        }
        // Dividers go only between rows, never above the first row.
        filtered.forEachIndexed { i, d ->
            if (i > 0) HorizontalDivider()
            // Clicking the open domain sets the state to null, closing it; clicking any other
            // domain replaces it.
            DomainRow(
                vm = vm,
                d = d,
                expanded = expanded == d.domain,
                onToggle = { expanded = if (expanded == d.domain) null else d.domain },
            )
        }
    }
}

@Composable
private fun DomainRow(
    vm: AdminViewModel,
    d: UnsubscribeDomain,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val theme = MaterialTheme.colorScheme
    // Quantidade e último pedido — sufixo da linha do domínio.
    val meta = @Composable {
        // Without a lastAt date the suffix is just the count.
        val last = d.lastAt?.let { " · último em ${vm.formatDate(it)}" }.orEmpty()
        // A count of 1 gives "1 pedido" and 3 gives "3 pedidos"; counts above 1 use the error
        // color, marking sites that were asked more than once.
        Text(
            "${if (d.count == 1) "1 pedido" else "${d.count} pedidos"}$last",
            color = if (d.count > 1) theme.error else theme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The test tag is the prefix plus the domain, so tests can find a row by its domain.
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = onToggle)
                .testTag(UNSUBSCRIBE_DOMAIN_TAG_PREFIX + d.domain),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FaIcon(if (expanded) FaGlyph.ChevronDown else FaGlyph.ChevronRight, null, color = theme.onSurfaceVariant)
            // In a narrow window the count goes under the domain name, otherwise it goes at the
            // end of the row; only one of the two meta calls runs.
            val narrow = LocalNarrowWindow.current
            Column(Modifier.weight(1f)) {
                Text(d.domain, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                if (narrow) meta()
            }
            if (!narrow) meta()
        }
        if (expanded) {
            // Requests appear in the order the list holds them.
            d.requests.forEach { r -> RequestLine(vm, r) }
        }
    }
}

@Composable
private fun RequestLine(vm: AdminViewModel, r: UnsubscribeRequest) {
    // Any method other than the two named ones is labeled as done in the browser.
    val via = when (r.method) {
        "one_click" -> "um clique"
        "mailto" -> "por e-mail"
        else -> "no navegador"
    }
    // Any status other than "sent" or "opened" reads as failed, and error text wins over the HTTP
    // code: no error with httpStatus 500 gives "falhou (HTTP 500)".
    val outcome = when (r.status) {
        "sent" -> "enviado" + (r.httpStatus?.let { " (HTTP $it)" } ?: "")
        "opened" -> "aberto no navegador"
        else -> "falhou" + (r.error?.let { ": $it" } ?: r.httpStatus?.let { " (HTTP $it)" } ?: "")
    }
    // O URL fica numa linha própria, selecionável para o admin copiar.
    Column(Modifier.fillMaxWidth().padding(start = 28.dp, bottom = 4.dp), verticalArrangement = Arrangement.Top) {
        // listOfNotNull drops a missing email or user name, so no empty separators appear; the red
        // color applies only when the status is exactly "failed".
        Text(
            listOfNotNull(vm.formatDate(r.createdAt), via, outcome, r.accountEmail, r.userName).joinToString(" · "),
            color = if (r.status == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        SelectionContainer {
            Text(r.fullUrl, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
        }
    }
}
