/*
 * Shows a caption above a wrapping row of chips, one per hint and in list order, each wrapped in
 * Tip with the hint's tip text. Clicking a chip passes that hint's token, its key in braces, to
 * onInsert. Each chip gets a test tag from variableTag.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Builds the test tag for a chip from its hint key, for example "para" gives "variable-para".
 */
fun variableTag(key: String): String = "variable-$key"

/**
 * Strip de chips de variáveis clicáveis. Cada chip mostra a [VariableHint.token]
 * (`{chave}`) e entrega o token a [onInsert] ao ser clicado. Wraps em várias
 * linhas com [FlowRow].
 */
@Composable
fun VariableChips(
    hints: List<VariableHint>,
    onInsert: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Variáveis: clique para inserir onde está o cursor",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Chips flow onto further lines when the width runs out, with 6 dp between them.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), itemVerticalAlignment = Alignment.CenterVertically) {
            // With an empty list only the caption shows. Each click lambda is remembered per
            // onInsert and hint, so a chip keeps the same lambda across recompositions until
            // either changes.
            hints.forEach { hint ->
                Tip(hint.tip) { AssistChip(
                    onClick = remember(onInsert, hint) { { onInsert(hint.token) } },
                    label = { Text(hint.token, style = MaterialTheme.typography.labelLarge) },
                    modifier = Modifier.testTag(variableTag(hint.key)),
                ) }
            }
        }
    }
}
