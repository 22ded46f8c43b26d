/*
 * Reusable Compose form pieces: text fields with an optional reveal toggle, checkbox rows,
 * monospace blocks, a save/cancel footer, a width-switched master-detail layout with selectable
 * items, and a coroutine runner for form actions. Field owns the reveal flag and hands it to
 * RevealToggle, which only flips it through its callback. MasterDetail measures its own space and
 * picks the narrow or side-by-side layout, while SelectableItem reads LocalOpenDetail so a tap can
 * also open the detail. FormRunner comes from rememberFormRunner and exposes busy and error as
 * observable state that callers feed into FormButtons and their message areas.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** Botão (FaIcon dentro de [IconButton], envolto num [Tip]) para o olho de
 *  mostrar/ocultar senha. */
@Composable
fun RevealToggle(revealed: Boolean, onToggle: () -> Unit) {
    // One label serves as both the tip text and the icon description, so both switch together when
    // revealed flips.
    val label = if (revealed) "Ocultar senha" else "Mostrar senha"
    Tip(label) {
        IconButton(onClick = onToggle) {
            FaIcon(
                if (revealed) FaGlyph.EyeSlash else FaGlyph.Eye, label,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/** Campo de texto com rótulo, opcional "mostrar senha" (para `password = true`) e
 *  tipo numérico opcional. [supporting] é uma linha de apoio abaixo do campo;
 *  [forceSpellcheckOff] desliga a correção automática do teclado (ex.: chaves).
 *  Outros nomes, como as telas os passam: [onValueChange] = [onChange], [secret] = [password],
 *  [numeric] = [number], [hint] = [supporting]. */
@Composable
fun Field(
    label: String, value: String, onChange: (String) -> Unit = {},
    modifier: Modifier = Modifier.fillMaxWidth(), password: Boolean = false,
    enabled: Boolean = true, placeholder: String? = null, singleLine: Boolean = true,
    number: Boolean = false, supporting: String? = null, forceSpellcheckOff: Boolean = false,
    secret: Boolean = password, numeric: Boolean = number, hint: String? = supporting,
    onValueChange: (String) -> Unit = onChange,
) {
    // Each Field keeps its own reveal flag across recompositions, starting hidden; only the
    // RevealToggle callback changes it.
    var revealed by remember { mutableStateOf(false) }
    // Masking changes only how the text is drawn, never the value passed to onChange, and applies
    // only while password is true and revealed is false.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier, enabled = enabled,
        label = { Text(label) }, placeholder = placeholder?.let { { Text(it) } },
        supportingText = hint?.let { { Text(it) } },
        singleLine = singleLine,
        visualTransformation = if (secret && !revealed) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (secret) ({ RevealToggle(revealed) { revealed = !revealed } }) else null,
        keyboardOptions = when {
            // The password branch is checked first, so a Field with both password and number gets
            // the password keyboard.
            secret -> KeyboardOptions(keyboardType = KeyboardType.Password)
            numeric -> KeyboardOptions(keyboardType = KeyboardType.Number)
            forceSpellcheckOff -> KeyboardOptions(autoCorrectEnabled = false)
            else -> KeyboardOptions.Default
        }
    )
}

/** Linha de checkbox com texto. Outros nomes, como as telas os passam:
 *  [selected] = [checked]; [onCheckedChange] e [onToggle] = [onChange]. */
@Composable
fun CheckRow(
    label: String, checked: Boolean = false, onChange: (Boolean) -> Unit = {}, enabled: Boolean = true,
    selected: Boolean = checked, onCheckedChange: (Boolean) -> Unit = onChange,
    onToggle: (Boolean) -> Unit = onCheckedChange,
) {
    // Only the Checkbox reacts to taps; the Text beside it is not clickable.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = selected, onCheckedChange = onToggle, enabled = enabled)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Bloco monoespaçado, uma linha de texto por item de [lines]. */
@Composable
fun MonoBlock(lines: List<String>, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceContainer
    ) {
        Column(Modifier.padding(8.dp)) {
            // Each entry becomes its own Text, so an empty list still draws an empty padded
            // surface.
            lines.forEach { Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Verbos dos botões comuns a vários formulários. */
object Verbs {
    const val CANCEL = "Cancelar"
}

/** Rodapé de formulário: salvar + botões extras + cancelar. Enquanto [busy],
 *  os botões ficam desabilitados e o de salvar mostra "Aguarde…". Outros nomes, como as telas
 *  os passam: [save] = [onSave], [cancel] = [onCancel], [label] = [saveLabel]. */
@Composable
fun FormButtons(
    busy: Boolean, onSave: () -> Unit = {}, onCancel: () -> Unit = {}, saveLabel: String = "Salvar",
    extra: @Composable () -> Unit = {}, save: () -> Unit = onSave, cancel: () -> Unit = onCancel,
    label: String = saveLabel,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // busy disables both save and cancel, but extra() is not touched by this row, so extra
        // buttons must read busy themselves.
        Button(onClick = save, enabled = !busy) { Text(if (busy) "Aguarde…" else label) }
        extra()
        TextButton(onClick = cancel, enabled = !busy) { Text(Verbs.CANCEL) }
    }
}

/** Layout master-detail: lista no painel esquerdo, detalhe no direito.
 *  Em janelas estreitas (< [NARROW_MASTER_DETAIL]) delega a [PhoneMasterDetail],
 *  repassando [detailKey], que identifica o item em detalhe. Outros nomes, como as telas os
 *  passam: [selected] = [detailKey], [left] = [list], [right] = [detail]. */
@Composable
fun MasterDetail(
    detailKey: Any? = null,
    list: @Composable ColumnScope.() -> Unit = {}, detail: @Composable ColumnScope.() -> Unit = {},
    selected: Any? = detailKey, left: @Composable ColumnScope.() -> Unit = list,
    right: @Composable ColumnScope.() -> Unit = detail,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth is this box's constraint rather than the screen width, so the choice follows
        // the space given to MasterDetail: 599.dp goes to the phone layout, 600.dp to side by
        // side.
        if (maxWidth < NARROW_MASTER_DETAIL) {
            PhoneMasterDetail(selected, left, right)
        } else {
            // detailKey is dropped here because both panes are visible at once.
            SideBySideMasterDetail(left, right)
        }
    }
}

/** Largura mínima para os dois painéis lado a lado. */
private val NARROW_MASTER_DETAIL = 600.dp

@Composable
private fun SideBySideMasterDetail(
    list: @Composable ColumnScope.() -> Unit, detail: @Composable ColumnScope.() -> Unit
) {
    Row(Modifier.fillMaxSize()) {
        // The list pane is fixed at 340.dp and the detail takes the rest through weight(1f), so at
        // the 600.dp threshold the detail gets about 260.dp minus the divider.
        Column(Modifier.width(340.dp).padding(12.dp)) { list() }
        VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        ScrollArea(
            Modifier.weight(1f).fillMaxHeight(),
            PaddingValues(start = 24.dp, top = 20.dp, end = 12.dp, bottom = 20.dp),
            maxContentWidth = Sections.maxContentWidth, content = detail
        )
    }
}

/** Item SELECIONÁVEL da lista master-detail: o próprio item é o alvo do toque.
 *  O realce (`secondaryContainer`) marca o item selecionado; o toque chama
 *  [onClick] e, se houver, abre o detalhe via `LocalOpenDetail`. */
@Composable
fun SelectableItem(selected: Boolean, onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    // This may be null, and then a tap only calls onClick.
    val openDetail = LocalOpenDetail.current
    // Item em repouso translúcido; o selecionado usa o realce sólido do tema.
    val fill = if (selected) colors.secondaryContainer else colors.surface.copy(alpha = 0.6f)
    val fg = if (selected) colors.onSecondaryContainer else colors.onSurface
    // O recorte na forma do item faz o realce do toque seguir os cantos arredondados.
    val open: () -> Unit = { onClick(); openDetail?.invoke() }
    // onClick runs before openDetail, so the caller's selection is updated before the detail is
    // opened.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(Sections.itemShape).clickable(onClick = open),
        shape = Sections.itemShape,
        color = fill, contentColor = fg
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) { content() }
    }
}

@Composable
fun rememberFormRunner(): FormRunner {
    // This scope follows the composition, so leaving it cancels any operation still running.
    val scope = rememberCoroutineScope()
    // remember keeps a single FormRunner per call site, so busy and error survive recomposition, and
    // the scope captured on first composition stays in use.
    return remember { FormRunner(scope) }
}
