/*
 * Compose rows for editing mail rules, one condition or one action per row. Every edit goes back
 * through onChange as a new copy of the condition or action; nothing is changed in place. Each row
 * reads scope.readOnly to disable its pickers and hide its remove button, and reads
 * LocalNarrowWindow to stack its controls on narrow windows. Pickers go through the generic
 * Choice, which turns an Options value into a SelectField menu. ConditionValue picks a value
 * editor from RuleCopy.kind. Project-only fields and the category action are offered only when
 * scope.choices.hasProject is true, unless the row already uses them.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.Folder
import br.com.pritetec.inbox.api.RuleAction
import br.com.pritetec.inbox.api.RuleCondition
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.Field
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.ProjectPalette
import br.com.pritetec.inbox.ui.components.SelectField
import kotlinx.serialization.json.JsonPrimitive

/** Uma linha de condição: campo · regra · (nome do cabeçalho) · (valor) · × */
@Composable
fun ConditionRow(
    c: RuleCondition,
    scope: RuleEditScope,
    onChange: (RuleCondition) -> Unit,
    onRemove: () -> Unit,
) {
    val enabled = !scope.readOnly
    val narrow = LocalNarrowWindow.current

    // Keeps a field if it is not project-only, if a project is available, or if it is the row's
    // current field. A saved rule that uses a project field therefore still shows it when no
    // project is available.
    val fields = RuleCopy.FIELDS.keys.filter { it !in RuleCopy.PROJECT_FIELDS || scope.choices.hasProject || it == c.field }
    val ops = RuleCopy.ops(c.field)

    // Pickers are lambdas that take a Modifier, so the same control can be placed in either layout
    // with different weights.
    val fieldPicker: @Composable (Modifier) -> Unit = { m ->
        Choice(
            Options("Campo", RuleCopy.fieldLabel(c.field), fields, c.field, RuleCopy::fieldLabel),
            m, enabled,
        ) { onChange(RuleCopy.withField(c, it)) }
    }
    // Disabled when the field allows at most one rule, since there is nothing to choose. With no
    // rules at all, Choice shows a disabled dash.
    val opPicker: @Composable (Modifier) -> Unit = { m ->
        Choice(
            Options("Regra", RuleCopy.opLabel(c.op), ops, c.op, RuleCopy::opLabel),
            m, enabled && ops.size > 1,
        ) { onChange(RuleCopy.withOp(c, it)) }
    }

    val kind = RuleCopy.kind(c)
    // Only header conditions need the extra input for the header's name.
    val hasName = c.field == "header"

    // Trims the header name before storing it in the copied condition.
    val headerName: @Composable (Modifier) -> Unit = { m ->
        Field(
            "Nome do cabeçalho", c.name.orEmpty(), { onChange(c.copy(name = it.trim())) }, m,
            enabled = enabled, placeholder = "ex.: List-Id",
        )
    }

    // Narrow layout: field and remove button share the first row, then the rule, header name and
    // value each take the full width.
    if (narrow) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                fieldPicker(Modifier.weight(1f))
                if (enabled) {
                    IconAction(FaGlyph.Xmark, "Tirar esta linha", onClick = onRemove)
                }
            }
            opPicker(Modifier.fillMaxWidth())
            if (hasName) {
                headerName(Modifier.fillMaxWidth())
            }
            if (kind != RuleValueKind.None) {
                ConditionValue(c, scope, Modifier.fillMaxWidth(), onChange)
            }
        }
    } else {
        // Wide layout: field and rule share a row at 1.4 to 1.0. The second row is drawn only when
        // a header name or a value is needed, and splits 1.0 to 1.5 when both are present.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                fieldPicker(Modifier.weight(1.4f))
                opPicker(Modifier.weight(1.0f))
                if (enabled) {
                    IconAction(FaGlyph.Xmark, "Tirar esta linha", onClick = onRemove)
                }
            }
            if (hasName || kind != RuleValueKind.None) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (hasName) {
                        headerName(Modifier.weight(1.0f))
                    }
                    if (kind != RuleValueKind.None) {
                        ConditionValue(c, scope, Modifier.weight(1.5f), onChange)
                    }
                }
            }
        }
    }
}

@Composable
private fun ConditionValue(
    c: RuleCondition,
    scope: RuleEditScope,
    modifier: Modifier,
    onChange: (RuleCondition) -> Unit,
) {
    val enabled = !scope.readOnly
    // Every value editor writes through this helper, so a null value clears the condition's value.
    val set = { v: JsonPrimitive? -> onChange(c.copy(value = v)) }
    when (RuleCopy.kind(c)) {
        RuleValueKind.Bool -> {
            val v = RuleCopy.bool(c)
            Choice(Options("Valor", yesNo(v), listOf(true, false), v, ::yesNo), modifier, enabled) {
                set(JsonPrimitive(it))
            }
        }

        RuleValueKind.Number -> {
            // Input is reduced to digits and cut to nine of them before parsing, so the Long
            // cannot overflow. For example, "5.000 KB" becomes 5000, and text with no digits
            // stores null.
            Field(
                "Tamanho em KB", RuleCopy.long(c)?.toString().orEmpty(),
                { t -> set(t.filter(Char::isDigit).take(9).toLongOrNull()?.let(::JsonPrimitive)) },
                modifier, enabled = enabled, placeholder = "ex.: 5000", singleLine = true,
            )
        }

        RuleValueKind.Category -> {
            Choice(categoryOptions(scope, RuleCopy.long(c)), modifier, enabled) { set(JsonPrimitive(it)) }
        }

        else -> {
            // Any other kind falls back to free text. Its label and example depend on the rule.
            Field(
                valueLabel(c.op), RuleCopy.text(c), { set(JsonPrimitive(it)) }, modifier,
                enabled = enabled, placeholder = placeholder(c),
            )
        }
    }
}

/**
 * Shared by the boolean value picker for both its shown value and its menu items.
 */
internal fun yesNo(b: Boolean) = if (b) "Sim" else "Não"

private fun valueLabel(op: String) = when (op) {
    "domain" -> "Domínio"
    "regex" -> "Expressão regular"
    else -> "Texto"
}

/**
 * Checked in order, so the rule wins over the field: a "from" condition with the "domain" rule
 * shows the domain example.
 */
private fun placeholder(c: RuleCondition) = when {
    c.op == "domain" -> "ex.: banco.com.br (vale para os subdomínios)"
    c.op == "regex" -> "ex.: pedido\\s+\\d+"
    c.field == "from" -> "ex.: cobranca@banco.com.br"
    else -> "ex.: boleto"
}

/** Uma linha de ação: tipo · destino · × */
@Composable
fun ActionRow(
    a: RuleAction,
    scope: RuleEditScope,
    onChange: (RuleAction) -> Unit,
    onRemove: () -> Unit,
) {
    val enabled = !scope.readOnly
    // Same filter as for condition fields: "category" stays in the menu when no project is
    // available only if this action already uses it.
    val types = RuleCopy.ACTIONS.keys.filter { scope.choices.hasProject || it != "category" || a.type == it }

    val type: @Composable (Modifier) -> Unit = { m ->
        Choice(Options("Ação", RuleCopy.actionLabel(a.type), types, a.type, RuleCopy::actionLabel), m, enabled) {
            // The new action is built from the chosen type alone, not copied from the current one.
            onChange(RuleAction(it))
        }
    }

    // The second control depends on the action type; types not listed here get no target control.
    val target: @Composable (Modifier) -> Unit = { m ->
        when (a.type) {
            "move" -> Choice(folderOptions(scope.choices.folders, a.folderPath), m, enabled) {
                onChange(a.copy(folderPath = it))
            }

            "category" -> Choice(categoryOptions(scope, a.categoryId), m, enabled) { onChange(a.copy(categoryId = it)) }
            "label" -> LabelTarget(a, scope, m, onChange)
            else -> Unit
        }
    }

    // Narrow windows put the target under the type row and return before the wide layout.
    if (LocalNarrowWindow.current) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                type(Modifier.weight(1f))
                if (enabled) {
                    IconAction(
                        FaGlyph.Xmark,
                        "Tirar esta ação",
                        onClick = onRemove,
                    )
                }
            }
            target(Modifier.fillMaxWidth())
        }
        return
    }

    // Wide layout gives type and target equal width, with the remove button at the end.
    Row(
        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        type(Modifier.weight(1.0f))
        target(Modifier.weight(1.0f))
        if (enabled) {
            IconAction(FaGlyph.Xmark, "Tirar esta ação", onClick = onRemove)
        }
    }
}

@Composable
private fun LabelTarget(
    a: RuleAction,
    scope: RuleEditScope,
    modifier: Modifier,
    onChange: (RuleAction) -> Unit,
) {
    // When this list is empty, only the disabled hint appears, because the loop below adds
    // nothing.
    val labels = scope.choices.labels
    SelectField(
        "Etiqueta",
        a.labelId?.let { scope.names.label(it) } ?: "Escolha a etiqueta",
        modifier,
        enabled = !scope.readOnly,
    ) { close ->
        if (labels.isEmpty()) {
            CompactMenuItem({ Text("Esta conta ainda não tem etiquetas") }, close, enabled = false)
        }

        labels.forEach { l ->
            CompactMenuItem(
                text = { Text(l.name) },
                onClick = {
                    onChange(a.copy(labelId = l.id))
                    close()
                },
                leading = {
                    Box(
                        Modifier.size(12.dp)
                            .clip(CircleShape)
                            .background(ProjectPalette.parse(l.color) ?: Color.Gray),
                    )
                },
                trailing = { if (a.labelId == l.id) FaIcon(FaGlyph.Check, "Escolhida") },
            )
        }
    }
}

/** O texto de cada pasta mostra o nome e, quando diferir, o caminho ao lado. */
private fun folderOptions(
    folders: List<Folder>,
    path: String?,
): Options<String> {
    // Looks a path up among the folders. An unknown path is shown as it is, so a rule pointing at
    // a folder that is not listed still displays.
    val name: (String) -> String = { p ->
        folders.firstOrNull { it.path == p }?.let(::folderLabel) ?: p
    }

    // Menu items are folder paths, and the selected item is the action's current path.
    return Options("Pasta", path?.let(name) ?: "Escolha a pasta", folders.map { it.path }, path, name)
}

private fun categoryOptions(
    scope: RuleEditScope,
    selected: Long?,
): Options<Long> {
    val cats = scope.choices.categories
    // Looks a category up first in the choices list, then through scope.names, then shows "?".
    val name: (Long) -> String = { id -> cats.firstOrNull { it.id == id }?.name ?: scope.names.category(id) ?: "?" }

    return Options("Categoria", selected?.let(name) ?: "Escolha a categoria", cats.map { it.id }, selected, name)
}

/**
 * Example: name "Faturas", path "Financeiro/Faturas" and delimiter "/" give "Faturas
 * (Financeiro/Faturas)". A path "INBOX" with the same name gives just "INBOX".
 */
private fun folderLabel(f: Folder): String = if (f.name != f.path && f.path.contains(f.delimiter)) {
    "${f.name} (${f.path})"
} else {
    f.name
}

@Composable
private fun <T> Choice(
    o: Options<T>,
    modifier: Modifier,
    enabled: Boolean,
    onPick: (T) -> Unit,
) {
    // The check mark compares each item to o.selected with ==. Picking an item calls onPick and
    // then closes the menu.
    SelectField(o.label, o.value, modifier, enabled) { close ->
        if (o.items.isEmpty()) {
            CompactMenuItem({ Text("—") }, close, enabled = false)
        }
        o.items.forEach { item ->
            CompactMenuItem(
                text = { Text(o.text(item)) },
                onClick = {
                    onPick(item)
                    close()
                },
                trailing = { if (item == o.selected) FaIcon(FaGlyph.Check, "Escolhida") },
            )
        }
    }
}
