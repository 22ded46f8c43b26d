/*
 * Builds the composer's formatting toolbar and its link dialog around a FormatTarget, which both
 * reports editor state (supports, isActive, hasSelection) and takes commands (format, setColor,
 * addLink). FormatToolbar reads target.supports to decide which icon buttons and the color picker
 * appear, and each button's click forwards one FormatCommand to the target. The link and signature
 * buttons only invoke caller callbacks, so showing LinkDialog is up to the caller. LinkDialog
 * keeps its URL, label and error in MutableState objects and passes them to linkDialogApply. That
 * function closes the dialog only when addLink accepts the input, otherwise it sets an error that
 * stays until the URL is edited.
 */
package br.com.pritetec.inbox.ui.composer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.withShortcut
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.CompactMenuItem
import br.com.pritetec.inbox.ui.components.ErrorText
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.IconAction
import br.com.pritetec.inbox.ui.components.OpenModals
import br.com.pritetec.inbox.ui.components.Tip
import br.com.pritetec.inbox.ui.components.appDialogProperties

/**
 * Set as the toolbar Row's test tag and public, so tests outside this file can locate the toolbar
 * by it.
 */
const val FORMAT_TOOLBAR_TAG = "format-toolbar"

/**
 * The order here is the on-screen order, because FormatToolbar only filters this list by
 * target.supports and never reorders it.
 */
private val TOOLBAR_ICONS: List<ToolbarIcon> = listOf(
    ToolbarIcon(FormatCommand.Bullets, FaGlyph.ListUl, "Lista com marcadores"),
    ToolbarIcon(FormatCommand.Numbers, FaGlyph.ListOl, "Lista numerada"),
    ToolbarIcon(FormatCommand.Quote, FaGlyph.QuoteLeft, "Citação"),
    ToolbarIcon(FormatCommand.AlignLeft, FaGlyph.AlignLeft, "Alinhar à esquerda"),
    ToolbarIcon(FormatCommand.AlignCenter, FaGlyph.AlignCenter, "Centralizar"),
    ToolbarIcon(FormatCommand.AlignRight, FaGlyph.AlignRight, "Alinhar à direita"),
)

/**
 * Each hex must be "#" plus six digits, because ColorButton parses it into an opaque swatch color
 * and setColor receives the same string. For example, "#C62828" becomes 0xC62828, and OR-ing
 * 0xFF000000 gives 0xFFC62828.
 */
private val TEXT_COLORS = listOf(
    "Preto" to "#000000",
    "Cinza" to "#666666",
    "Vermelho" to "#C62828",
    "Laranja" to "#EF6C00",
    "Verde" to "#2E7D32",
    "Azul" to "#1565C0",
    "Roxo" to "#6A1B9A",
)

/**
 * Formatting toolbar for a [FormatTarget]: bold, italic and underline are always
 * shown, the icon commands only when [target] supports them. Buttons reflect
 * [FormatTarget.isActive].
 */
@Composable
fun FormatToolbar(
    target: FormatTarget,
    hasSignature: Boolean,
    onLink: () -> Unit,
    onSignature: () -> Unit,
) {
    // Membership in this set decides which icon commands are shown and whether the color button
    // appears.
    val has = target.supports

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .testTag(FORMAT_TOOLBAR_TAG),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Bold, italic and underline are drawn whatever supports holds. Their highlight comes from
        // isActive, which is re-read on every recomposition.
        FormatButton("B", "Negrito (Ctrl+B)", target.isActive(FormatCommand.Bold), weight = FontWeight.Bold) {
            target.format(FormatCommand.Bold)
        }
        FormatButton("I", "Itálico (Ctrl+I)", target.isActive(FormatCommand.Italic), fontStyle = FontStyle.Italic) {
            target.format(FormatCommand.Italic)
        }
        FormatButton("U", "Sublinhado (Ctrl+U)", target.isActive(FormatCommand.Underline), decoration = TextDecoration.Underline) {
            target.format(FormatCommand.Underline)
        }
        // The color picker is gated on AlignLeft support, not on a color command, so a target that
        // lacks AlignLeft gets no color button.
        if (FormatCommand.AlignLeft in has) ColorButton(target)

        Box(Modifier.width(8.dp))
        // filter keeps the TOOLBAR_ICONS order. A command missing from supports simply drops its
        // button, leaving no gap.
        TOOLBAR_ICONS.filter { it.command in has }.forEach { b ->
            IconAction(icon = b.glyph, tip = b.tip, selected = target.isActive(b.command)) { target.format(b.command) }
        }
        // This button only calls onLink, and the caller decides whether to show LinkDialog.
        IconAction(FaGlyph.Link, "Link (Ctrl+K)", onClick = onLink)

        // The signature button exists only when the caller reports a signature. Its tooltip gets
        // the InsertSignature shortcut appended by withShortcut.
        if (hasSignature) {
            IconAction(
                FaGlyph.Signature,
                withShortcut("Inserir assinatura", ShortcutAction.InsertSignature),
                onClick = onSignature,
            )
        }

        Box(Modifier.width(8.dp))
        // Like B/I/U, it must not take the focus, or the Compose editor's selection is gone.
        Box(Modifier.focusProperties { canFocus = false }) {
            IconAction(FaGlyph.Eraser, "Limpar formatação") { target.format(FormatCommand.ClearFormatting) }
        }
    }
}

@Composable
private fun ColorButton(target: FormatTarget) {
    // Each ColorButton owns its menu state. Both picking a color and dismissing the menu set it
    // back to false.
    var open by remember { mutableStateOf(false) }
    Box {
        IconAction(FaGlyph.Palette, "Cor do texto") { open = true }
        AppMenu(expanded = open, onDismiss = { open = false }) {
            // The swatch and setColor both use the same hex string, so the preview matches the
            // color that is applied.
            TEXT_COLORS.forEach { (name, hex) ->
                CompactMenuItem(
                    text = { Text(name) },
                    onClick = {
                        target.setColor(hex)
                        open = false
                    },
                    leadingIcon = {
                        Box(
                            Modifier
                                .size(14.dp)
                                .background(Color(hex.removePrefix("#").toLong(16) or 0xFF000000)),
                        )
                    },
                )
            }
        }
    }
}

@Composable
private fun FormatButton(
    label: String,
    tip: String,
    active: Boolean,
    weight: FontWeight? = null,
    fontStyle: FontStyle? = null,
    decoration: TextDecoration? = null,
    onClick: () -> Unit,
) {
    Tip(tip) {
        Surface(
            // Not focusable: taking the focus from the Compose editor would drop its selection
            // before the click formats it.
            modifier = Modifier.semantics { contentDescription = tip }.focusProperties { canFocus = false }.clickable { onClick() },
            shape = MaterialTheme.shapes.small,
            color = if (active) MaterialTheme.colorScheme.secondaryContainer else androidx.compose.ui.graphics.Color.Transparent,
        ) {
            Text(
                label,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                fontWeight = weight,
                fontStyle = fontStyle,
                textDecoration = decoration,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
fun LinkDialog(target: FormatTarget, onClose: () -> Unit) {
    // The URL is kept twice. urlState is the plain string that linkDialogApply reads, and urlField
    // is the TextFieldValue that holds the caret. onValueChange writes both, so they never
    // diverge.
    val urlState = remember { mutableStateOf("https://") }
    var url by urlState
    // The field starts with the caret after "https://", so the address typed follows it.
    var urlField by remember { mutableStateOf(TextFieldValue(url, TextRange(url.length))) }
    // Kept as a MutableState object, not only as a delegate, so linkDialogApply can read the label
    // the user typed.
    val labelState = remember { mutableStateOf("") }
    var label by labelState
    // Passed to linkDialogApply so that a rejected link can set the message from outside this
    // composable. null means no error is shown.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // A selected range is linked in place; the label only matters without one.
    val hasSelection = remember { target.hasSelection }

    // Focus the URL field when the dialog opens.
    val focus = remember { FocusRequester() }
    // Any failure of requestFocus, such as the requester not yet being attached, is swallowed. The
    // dialog then opens without focus instead of crashing.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // One shared entry point, so the Enter key and the Inserir button run exactly the same
    // validation and close logic.
    fun apply() = linkDialogApply(target, onClose, urlState, labelState, errorState)

    OpenModals.Track()
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Inserir link") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = urlField,
                    onValueChange = {
                        urlField = it
                        url = it.text
                        error = null
                    },
                    // Enter in the URL field applies the link.
                    modifier = Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                            // Acting only on KeyDown keeps the matching key-up from applying the
                            // link a second time.
                            apply()
                            // Returning true consumes Enter, so the single-line field never
                            // receives it.
                            true
                        } else {
                            false
                        }
                    },
                    label = { Text("URL ou e-mail") },
                    singleLine = true,
                )
                // hasSelection was captured once when the dialog opened, so later selection
                // changes never show or hide this field. When it is hidden, the label stays "" but
                // is still passed to addLink.
                if (!hasSelection) {
                    OutlinedTextField(
                        value = label,
                        onValueChange = { label = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Texto do link") },
                        singleLine = true,
                    )
                }
                // Only an edit of the URL field resets error to null. Typing in the label field
                // leaves the message visible.
                error?.let { ErrorText(it) }
            }
        },
        confirmButton = {
            TextButton(onClick = ::apply) { Text("Inserir") }
        },
        dismissButton = { TextButton(onClose) { Text("Cancelar") } },
        properties = appDialogProperties(),
    )
}

/** Aplica o link do diálogo (botão Inserir ou Enter no campo da URL). */
internal fun linkDialogApply(
    target: FormatTarget,
    onClose: () -> Unit,
    urlState: MutableState<String>,
    labelState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    if (target.addLink(urlState.value, labelState.value)) onClose()
    else errorState.value = "Use um endereço http://, https:// ou mailto:."
}
