/*
 * Shows the Thunderbird import wizard, drawn entirely from the import state the view model
 * publishes. Profile choice, row edits and the import run are sent back to the view model, which
 * publishes a new state that redraws the pane. While s.running is true, the close button, profile
 * chips, folder picker, row fields and import button are all disabled. Each account row asks for a
 * password and project only when it is selected and importable, and shows its progress text once
 * there is any.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.CheckRow
import br.com.pritetec.inbox.ui.components.ConfigPage
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.SectionCard

/**
 * Assistente de importação das contas do Thunderbird: escolhe o perfil, marca as contas,
 * informa a senha e o projeto de cada uma e importa (teste de login e cadastro, conta a conta).
 * O estado vem de [AdminViewModel.import]; [onClose] volta às abas.
 */
@Composable
fun ThunderbirdImportPane(vm: AdminViewModel, onClose: () -> Unit) {
    // The pane keeps no local copy of the rows, so every edit must go through vm.updateRow to be
    // seen.
    val s by vm.import.collectAsState()
    ConfigPage {
        PageHeader(
            "Importar do Thunderbird",
            "Contas IMAP de um perfil do Thunderbird deste computador. A senha não vem do perfil: informe a de cada conta.",
            FaGlyph.FileImport,
        ) {
            // Closing is blocked while an import runs.
            TextButton(onClick = onClose, enabled = !s.running) { Text("Fechar") }
        }
        SectionCard("Perfil", icon = FaGlyph.FolderOpen) {
            // With no profiles found, the picker button below still lets the user choose a folder
            // by hand.
            if (s.profiles.isEmpty()) InfoText("Nenhum perfil do Thunderbird encontrado neste computador.")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip counts as selected when its path equals profileDir; tapping it reads that
                // profile through the view model.
                s.profiles.forEach { p ->
                    FilterChip(
                        selected = p.path == s.profileDir,
                        onClick = { vm.readProfile(p.path) },
                        enabled = !s.running,
                        label = { Text(if (p.isDefault) "${p.name} (padrão)" else p.name) },
                    )
                }
            }
            s.profileDir?.let { InfoText(it) }
            OutlinedButton(onClick = { vm.pickOtherProfile() }, enabled = !s.running) {
                Text("Escolher outra pasta de perfil…")
            }
        }
        s.error?.let { ResultBanner(it, ok = false) }
        if (s.rows.isNotEmpty()) {
            SectionCard(
                "Contas",
                icon = FaGlyph.Envelope,
                subtitle = "Cada conta marcada tem o login testado antes de ser cadastrada",
            ) {
                s.rows.forEachIndexed { i, row ->
                    if (i > 0) HorizontalDivider()
                    // Rows are addressed by their position i, which is the index updateRow later
                    // receives.
                    ImportRowView(vm, i, row, s.running)
                }
                // At least one row must be both selected and importable; two selected rows that
                // are not importable still leave the button disabled.
                val ready = s.rows.any { it.selected && it.importable }
                Button(onClick = { vm.runImport() }, enabled = ready && !s.running) {
                    Text(if (s.running) "Importando…" else "Importar as marcadas")
                }
            }
        }
    }
}

/** Uma conta do perfil: marcar, senha, projeto e o andamento no lote. */
@Composable
private fun ImportRowView(vm: AdminViewModel, index: Int, row: ImportRow, running: Boolean) {
    val a = row.account
    // A row that is not importable stays locked even when nothing is running.
    val editable = row.importable && !running
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        CheckRow(
            a.displayName?.let { "$it <${a.email}>" } ?: a.email,
            row.selected,
            { on -> vm.updateRow(index) { it.copy(selected = on) } },
            enabled = editable,
        )
        a.imap?.let { imap ->
            InfoText("IMAP ${imap.host}:${imap.port}" + (a.smtp?.let { " · SMTP ${it.host}:${it.port}" } ?: ""))
        }
        a.warnings.forEach { InfoText(it) }
        // Unselecting a row only hides these fields, since the selection copy leaves the password
        // and project values in place.
        if (row.selected && row.importable) {
            Field(
                "Senha de ${a.username}",
                row.password,
                { pw -> vm.updateRow(index) { it.copy(password = pw) } },
                password = true,
                enabled = !running,
            )
            ProjectSelector(
                vm,
                row.projectId,
                { pid -> vm.updateRow(index) { it.copy(projectId = pid) } },
                enabled = !running,
            )
        }
        // An empty status text means nothing has happened to this row yet, so no line is drawn.
        if (row.status.text.isNotEmpty()) {
            // Only Created and LoginOk use the primary colour; every other status uses the muted
            // colour.
            val ok = row.status is ImportStatus.Created || row.status is ImportStatus.LoginOk
            Text(
                row.status.text,
                style = MaterialTheme.typography.bodySmall,
                color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
