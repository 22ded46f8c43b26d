package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.ThreadContact
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.labels.LabelChip
import br.com.pritetec.inbox.ui.main.MainViewModel

/**
* Chip com a categoria da conversa. Com permissão de edição e categorias no projeto da conversa,
* abre um menu para trocá-la.
*/
@Composable
private fun CategoryChip(vm: MainViewModel, t: ThreadSummary, canEdit: Boolean) {
val categories by vm.app.inbox.categories.collectAsState()
var catMenu by remember { mutableStateOf(false) }
val topics = categories.filter { topic ->
topic.projectId == t.projectId
}
// Looked up in all categories, not only this project's, so the current name still shows. A null or
// unknown id falls back to "Atribuir categoria".
val current = categories.firstOrNull { it.id == t.categoryId }

    Box(contentAlignment = Alignment.TopStart) {
        // Without edit permission or any category in the project, tapping the chip does nothing
        // and the menu never opens.
        AssistChip(
            onClick = { if (canEdit && topics.isNotEmpty()) catMenu = true },
            label = {
                Text(current?.name ?: "Atribuir categoria", maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            leadingIcon = { Icon(Icons.AutoMirrored.Filled.Label, contentDescription = null, modifier = Modifier.size(18.dp)) },
        )
        AppMenu(expanded = catMenu, onDismiss = { catMenu = false }) {
            // This entry is always present and clears the category by passing null.
            DropdownMenuItem(
                text = { Text("Sem categoria") },
                onClick = {
                    catMenu = false
                    vm.setThreadCategory(null)
                },
            )
            if (topics.isNotEmpty()) {
                HorizontalDivider()
                topics.forEach { re ->
                    DropdownMenuItem(
                        text = { Text(re.name) },
                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.Label, contentDescription = null, modifier = Modifier.size(18.dp)) },
                        onClick = {
                            catMenu = false
                            vm.setThreadCategory(re.id)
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
// With no detail loaded or no messages, this is empty and no chips are drawn.
val labelIds = detail?.messages?.lastOrNull()?.labelIds ?: emptyList()
// Chips follow the order of allLabels, not of labelIds. Ids with no matching label are silently
// skipped.
allLabels.filter { labelIds.contains(it.id) }.forEach { lb ->
LabelChip(lb)
}
}

/**
* Aviso de remetente fora da lista de contatos, com ações sobre o remetente.
*/
@Composable
private fun PendingContact(vm: MainViewModel, contact: ThreadContact, canEdit: Boolean) {
val colors = MaterialTheme.colorScheme
Surface(
color = colors.tertiaryContainer,
contentColor = colors.onTertiaryContainer,
shape = MaterialTheme.shapes.small,
) {
Row(
modifier = Modifier
.padding(horizontal = 10.dp, vertical = 6.dp),
verticalAlignment = Alignment.CenterVertically,
) {
Icon(
Icons.Filled.Report,
contentDescription = null,
tint = colors.tertiary,
modifier = Modifier.size(18.dp),
)
Spacer(Modifier.width(6.dp))
// Weight 1 gives the text the leftover width, so it wraps instead of pushing the two buttons out
// of the row.
Text(
text = "Remetente fora da sua lista de contatos",
style = MaterialTheme.typography.labelMedium,
fontWeight = FontWeight.Medium,
softWrap = true,
modifier = Modifier.weight(1f),
)
// Keyed on vm and contact, so the lambda is rebuilt only when either changes, not on every
// recomposition.
val onReportSpam = remember(vm, contact) {
{
vm.reportSpam(contact)
}
}
// Without edit permission the buttons stay visible but disabled.
TextButton(onClick = onReportSpam, enabled = canEdit) { Text("Spam") }
val onBlock = remember(vm, contact) {
{
vm.blockSender(contact)
}
}
TextButton(onClick = onBlock, enabled = canEdit) { Text("Bloquear") }
}
}
}
