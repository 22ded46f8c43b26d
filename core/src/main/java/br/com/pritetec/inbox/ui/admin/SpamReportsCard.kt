/*
 * Shows and edits the admin settings for spam reports, and lists the latest reports.
 * SpamReportsCard loads the settings and the report list once through a form runner, then keeps
 * the loaded settings in local state. Those settings drive the other parts: the provider toggle,
 * the extra recipients field, and the Spamhaus key section, which writes each saved result back
 * through a callback. Only a superadmin gets editable controls. Other users see the current status
 * as text.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.SpamReport
import br.com.pritetec.inbox.api.SpamSettings
import br.com.pritetec.inbox.api.SpamSettingsSave
import br.com.pritetec.inbox.api.SpamhausCount
import br.com.pritetec.inbox.api.saveSpamSettings
import br.com.pritetec.inbox.api.spamReports
import br.com.pritetec.inbox.api.spamSettings
import br.com.pritetec.inbox.api.spamhausCount
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/**
 * Test tag on the Spamhaus key field, so tests can find that field.
 */
const val SPAMHAUS_KEY_TAG = "spamhaus-key"


@Composable
fun SpamReportsCard(vm: AdminViewModel) {
    // One runner serves both the initial load and the save button, so runner.error here can show
    // either a failed load or a failed save.
    val runner = rememberFormRunner()
    var settings by remember { mutableStateOf<SpamSettings?>(null) }
    var extra by remember { mutableStateOf("") }
    var reports by remember { mutableStateOf<List<SpamReport>>(emptyList()) }
    var saved by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once when the card enters composition. The reports are fetched
    // only after the settings call has returned, inside the same block.
    LaunchedEffect(Unit) {
        runner.run {
            val api = vm.app.api
            val loaded = api.spamSettings()
            settings = loaded
            // The list is joined with ", ", so ["a@x", "b@y"] becomes "a@x, b@y". The split at
            // save time turns that text back into the same list.
            extra = loaded.extraRecipients.joinToString(", ")
            reports = api.spamReports()
        }
    }

    SectionCard(
        title = "Denúncias de spam",
        icon = FaGlyph.Shield,
        description =
            "\"Denunciar spam\" manda a mensagem original, num relatório de abuso (ARF), a estes destinos",
    ) {
        // Until the settings load, only the card's header and any load error render.
        val s = settings ?: run {
            runner.error?.let { ResultBanner(it, false) }
            return@SectionCard
        }
        // Every editing control below checks this flag, including the toggle's enabled state and
        // both the recipients field and the save button.
        val superadmin = vm.isSuperadmin

        CheckRow(
            "Avisar o provedor que enviou (contato de abuso do IP de origem, pelo RDAP)",
            s.providerAbuse,
            { settings = s.copy(providerAbuse = it); saved = false },
            enabled = superadmin,
        )

        if (superadmin) {
            Field(
                "Outros destinos (separados por vírgula)",
                extra,
                { extra = it; saved = false },
                singleLine = false,
            )
            InfoText(
                "SpamCop: crie a conta em spamcop.net e cole aqui o endereço de envio dela (submit.…@spam.spamcop.net). CERT.br: mail-abuse@cert.br. A Spamhaus recebe pela API (abaixo), não por e-mail.",
            )
        } else {
            // Not the superadmin: the addresses are not shown.
            InfoText("Outros destinos (SpamCop, CERT.br…): só o superadmin vê e muda.")
        }

        runner.error?.let { ResultBanner(it, false) }
        if (saved) ResultBanner("Salvo.", true)

        if (superadmin) {
            Button(
                {
                    runner.run {
                        // Splitting "a@x, , b@y " gives ["a@x", "b@y"]. An empty field splits into
                        // [""], which is filtered out, so the saved list is empty.
                        val recipients = extra.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                        // The local settings are replaced by the value the API returns. saved is
                        // set only if that call returns without throwing.
                        settings = vm.app.api.saveSpamSettings(SpamSettingsSave(s.providerAbuse, recipients, null))
                        saved = true
                    }
                },
                enabled = !runner.busy,
            ) { Text("Enviar") }
        }

        HorizontalDivider()
        // The callback stores the section's save result in this card's settings. That recomposes
        // the section with the new s.
        SpamhausSection(vm, s) { settings = it }

        HorizontalDivider()
        ReportList(vm, reports)
    }
}

@Composable
private fun SpamhausSection(vm: AdminViewModel, s: SpamSettings, onSaved: (SpamSettings) -> Unit) {
    val runner = rememberFormRunner()
    var key by remember { mutableStateOf("") }
    var done by remember { mutableStateOf<String?>(null) }
    // Filled in only for a superadmin with a key configured.
    var count by remember { mutableStateOf<SpamhausCount?>(null) }
    val superadmin = vm.isSuperadmin

    // Keyed on configured and hint, so the count is fetched again when saving or removing a key
    // changes either one. Resetting the count to null first keeps an old count from showing
    // meanwhile.
    LaunchedEffect(s.spamhausConfigured, s.spamhausHint) {
        count = null
        if (superadmin && s.spamhausConfigured) {
            // Best-effort: a failed call just leaves no count.
            count = runCatching { vm.app.api.spamhausCount() }.getOrNull()
        }
    }

    Text(
        "Spamhaus",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )

    // For example, with the key configured and hint "ab12", this reads "Ligada (chave terminada em
    // ab12): cada denúncia também vai ao portal da Spamhaus."
    InfoText(
        if (s.spamhausConfigured) {
            "Ligada${if (s.spamhausHint != null) " (chave terminada em ${s.spamhausHint})" else ""}" +
                ": cada denúncia também vai ao portal da Spamhaus."
        } else {
            "Desligada. Crie a chave em auth.spamhaus.org/account (\"API Key Creation\"; ela aparece uma vez só) e cole aqui."
        },
    )

    count?.let {
        InfoText(
            "Últimos 30 dias na Spamhaus: ${it.total} denúncias, ${it.matched} entraram em listas de bloqueio.",
        )
    }

    // Only the superadmin can set or remove the key.
    if (!superadmin) return

    // Saves the settings with the given key, then clears the field and shows the message.
    fun save(newKey: String, message: String) {
        // Only the key changes here. providerAbuse and extraRecipients come from s, which holds
        // the last loaded or saved settings, not any unsaved text in the card's recipients field.
        runner.run {
            onSaved(vm.app.api.saveSpamSettings(SpamSettingsSave(s.providerAbuse, s.extraRecipients, newKey)))
            // These lines are reached only if the save returns, so a rejected key stays in the
            // field for correction.
            key = ""
            done = message
        }
    }

    // Typing clears the success message, so it never stands next to a new, unsaved key.
    Field(
        "Chave da API da Spamhaus",
        key,
        { key = it; done = null },
        modifier = Modifier.fillMaxWidth().testTag(SPAMHAUS_KEY_TAG),
    )

    runner.error?.let { ResultBanner(it, false) }
    done?.let { ResultBanner(it, true) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The key is trimmed before it is sent, and the button stays disabled while the field is
        // blank. While the save is running, the label shows "Testando…".
        Button(
            { save(key.trim(), "Chave testada e gravada.") },
            enabled = !runner.busy && key.isNotBlank(),
        ) { Text(if (runner.busy) "Testando…" else "Gravar chave") }

        // The remove button appears only when a key is configured. It saves an empty string as the
        // key.
        if (s.spamhausConfigured) {
            OutlinedButton(
                { save("", "Chave removida.") },
                enabled = !runner.busy,
            ) { Text("Remover chave") }
        }
    }
}

@Composable
private fun ReportList(vm: AdminViewModel, reports: List<SpamReport>) {
    // With no reports, only this notice is shown, without the heading.
    if (reports.isEmpty()) {
        InfoText("Nenhuma denúncia ainda.")
        return
    }

    Text(
        "Últimas denúncias",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )

    // A divider goes before every report except the first, so there are dividers only between
    // entries.
    for ((i, r) in reports.withIndex()) {
        if (i > 0) HorizontalDivider()
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            // A sent report lists the recipients it went to.
            val status =
                when (r.status) {
                    "sent" -> "Enviada" + if (r.recipients.isNotEmpty()) " a ${r.recipients.joinToString(", ")}" else ""
                    "failed" -> "Não enviada: ${r.lastError ?: "erro"}"
                    else -> "Na fila"
                }

            Text(
                r.sender ?: "(sem remetente)",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // listOfNotNull drops the missing parts. A sent report with no recipients, no IP,
            // account "a@b" and no date shows "Enviada · a@b".
            Text(
                listOfNotNull(status, r.sourceIp?.let { "IP $it" }, r.accountEmail, r.createdAt?.let { vm.formatDate(it) })
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color =
                    if (r.status == "failed") {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
            )
        }
    }
}
