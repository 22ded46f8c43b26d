/*
 * Holds editable copies of a template's auto-insert position and everywhere flag, and reports
 * whether they differ from the template. The composable draws chips and a checkbox that write
 * straight into that state. A null template means no auto-insert and everywhere false.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.Template
import br.com.pritetec.inbox.ui.components.InfoText

/** Editable auto-insert and everywhere flags of a template. */
class TemplateFlags(private val template: Template?) {

	/**
	 * Null means no auto-insert. The editor also offers "start" and "end".
	 */
	var autoInsert by mutableStateOf(template?.autoInsert)
	var everywhere by mutableStateOf(template?.everywhere ?: false)

	/**
	 * Uses the same false default as the initial value, so a new template with untouched flags
	 * counts as unchanged.
	 */
	val changed: Boolean
		get() = autoInsert != template?.autoInsert ||
			everywhere != (template?.everywhere ?: false)

	/**
	 * Restores both flags with the same defaults used at construction.
	 */
	fun reset() {
		autoInsert = template?.autoInsert
		everywhere = template?.everywhere ?: false
	}
}

/** Escopo “lista da empresa”. */
const val COMPANY_TEMPLATES = -2L

/**
 * Configura onde a resposta pronta se aplica e se entra sozinha no texto.
 */
@Composable
fun TemplateFlagsEditor(flags: TemplateFlags, personal: Boolean) {
    Text("Entrar sozinha ao responder", style = MaterialTheme.typography.labelLarge)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Each chip pairs a stored value with its label. A chip is selected when its value equals
        // autoInsert, so null selects "Não".
        listOf(null to "Não", "start" to "No começo (saudação)", "end" to "No fim (fecho)").forEach { (value, label) ->
            FilterChip(
                selected = flags.autoInsert == value,
                onClick = { flags.autoInsert = value },
                label = { Text(label) }
            )
        }
    }
    InfoText("Em Responder e Responder a todos, a resposta já abre com ela (encaminhar e e-mail novo, não).")

    // The everywhere option appears only for personal templates. Other scopes stop after the
    // auto-insert hint.
    if (!personal) return
    // Tapping anywhere on the row toggles the flag, not just the checkbox.
    Row(
        modifier = Modifier.clickable { flags.everywhere = !flags.everywhere },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = flags.everywhere, onCheckedChange = { flags.everywhere = it })
        Text("Usar em todos os projetos (não só nas contas sem projeto)")
    }
}
