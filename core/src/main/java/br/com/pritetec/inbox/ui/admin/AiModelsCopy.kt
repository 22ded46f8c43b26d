/*
 * Renders admin controls that move AI model choices between projects. One menu fetches another
 * project's models and hands them back through a callback. The other opens a dialog where the user
 * picks target projects, and this project's saved models are written to each of them. Both paths
 * run their network work through one form runner, whose error is shown under the buttons. Applying
 * stays disabled while there are unsaved edits or nothing is saved, so only persisted choices are
 * pushed.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.AdminProject
import br.com.pritetec.inbox.api.AiChoice
import br.com.pritetec.inbox.api.projectAi
import br.com.pritetec.inbox.api.saveProjectModels
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.rememberFormRunner

/**
 * Actions to copy the AI model choices from another project, or to apply the
 * saved choices of this project to other projects.
 */
@Composable
fun ModelsCopyActions(
    vm: AdminViewModel,
    projectId: Long,
    saved: Map<String, AiChoice>,
    unsaved: Boolean,
    onCopied: (Map<String, AiChoice>, String) -> Unit,
) {
    // The current project is excluded from every list, and when no other project exists the
    // composable renders nothing at all.
    val others = rememberAdminProjects(vm).filter { it.id != projectId }
    if (others.isEmpty()) return

    val runner = rememberFormRunner()
    // These flags open the source menu and the apply dialog.
    var pickFrom by remember { mutableStateOf(false) }
    var applyTo by remember { mutableStateOf(false) }

    Row {
        Column {
            TextButton(onClick = { pickFrom = true }) { Text("Copiar modelos de…") }
            AppMenu(expanded = pickFrom, onDismiss = { pickFrom = false }) {
                others.forEach { p ->
                    CompactMenuItem(
                        text = { Text(p.name) },
                        onClick = {
                            pickFrom = false
                            runner.run {
                                // Only the models of the picked project's AI settings are taken.
                                // The caller's onCopied decides what to do with them, and it also
                                // gets the source name, for example for a message.
                                val models = vm.app.api.projectAi(p.id).models
                                onCopied(models, p.name)
                            }
                        },
                    )
                }
            }
        }
        TextButton(
            onClick = { applyTo = true },
            enabled = !unsaved && saved.isNotEmpty(),
        ) {
            Text("Aplicar a outros…")
        }
    }
    if (unsaved) {
        InfoText("Salve os modelos para poder aplicá-los a outros projetos.")
    }
    runner.error?.let { ErrorText(it) }

    // The dialog is composed only while applyTo is true.
    if (applyTo) {
        ApplyDialog(
            others = others,
            onDismiss = { applyTo = false },
            onApply = { targets ->
                applyTo = false
                runner.run {
                    // Targets are saved one after another. An exception from one save ends the
                    // loop, so later targets are not written and no notification is sent.
                    for (id in targets) vm.app.api.saveProjectModels(id, saved)
                    vm.app.notify("Modelos aplicados a ${targets.size} projeto(s).")
                }
            },
        )
    }
}

@Composable
private fun ApplyDialog(
    others: List<AdminProject>,
    onDismiss: () -> Unit,
    onApply: (List<Long>) -> Unit,
) {
    // The selection starts empty each time the dialog opens, because this state lives only while
    // the dialog is composed.
    var chosen by remember { mutableStateOf<Set<Long>>(emptySet()) }
    ConfirmDialog(
        title = "Aplicar estes modelos a outros projetos",
        confirmLabel = "Aplicar",
        onConfirm = { if (chosen.isNotEmpty()) onApply(chosen.toList()) },
        onDismiss = onDismiss,
    ) {
        Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
            InfoText("Os modelos escolhidos nos projetos marcados são substituídos por estes. Tom e notas não mudam.")
            val all = chosen.size == others.size
            FilterChip(
                selected = all,
                onClick = {
                    chosen = if (all) emptySet() else others.map { it.id }.toSet()
                },
                label = { Text("Todos") },
            )
            FlowRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                others.forEach { p ->
                    val on = p.id in chosen
                    FilterChip(
                        selected = on,
                        onClick = { chosen = if (on) chosen - p.id else chosen + p.id },
                        label = { Text(p.name) },
                        leadingIcon = if (on) {
                            { Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp)) }
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }
}
