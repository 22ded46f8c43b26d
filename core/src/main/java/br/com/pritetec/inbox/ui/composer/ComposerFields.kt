package br.com.pritetec.inbox.ui.composer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform

import com.mohamedrejeb.richeditor.ui.BasicRichTextEditor

private val MIN_BODY_HEIGHT = 220.dp

/**
 * O editor do corpo. Monta o [BasicRichTextEditor] com altura mínima, o [focus] para receber o
 * foco e um `onPreviewKeyEvent` que trata os atalhos de formatação antes do editor (ver
 * [richShortcut]). Com o corpo vazio, mostra uma dica conforme a plataforma.
 */
@Composable
fun RichField(
    body: RichBody,
    focus: FocusRequester,
    onKey: (EditorKey) -> Boolean,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Box(modifier = modifier.heightIn(min = MIN_BODY_HEIGHT), contentAlignment = Alignment.TopStart) {
        // The hint sits under the editor in the same top-start Box and shows only while the text
        // is empty; the editor is drawn after it, so it stays on top.
        if (body.rich.annotatedString.text.isEmpty()) {
            val hint =
                if (currentPlatform() == Platform.Android) {
                    "Escreva aqui. Use o clipe para anexar arquivos."
                } else {
                    "Escreva aqui. Arraste arquivos para cá ou cole uma imagem (Ctrl+V)."
                }
            Text(
                text = hint,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.onSurfaceVariant.copy(alpha = 0.6f),
            )
        }
        BasicRichTextEditor(
            state = body.rich,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = MIN_BODY_HEIGHT)
                    .testTag("composer-body")
                    .focusRequester(focus)
                    .onPreviewKeyEvent(
                        remember(body, onKey) {
                            { keyEvent ->
                                keyEvent.type == KeyEventType.KeyDown && richShortcut(body, keyEvent, onKey)
                            }
                        },
                    ),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface),
            cursorBrush = SolidColor(colors.primary),
        )
    }
}

private val RICH_KEYS =
    mapOf(Key.B to FormatCommand.Bold, Key.I to FormatCommand.Italic, Key.U to FormatCommand.Underline)

/**
 * Atalhos com Ctrl sozinho (sem Alt nem Shift): B/I/U formatam o corpo, K pede um link ao
 * [onKey] e V tenta colar uma imagem pelo [onKey], senão cola HTML no corpo.
 * Devolve `true` quando o evento foi consumido.
 */
private fun richShortcut(
    body: RichBody,
    e: KeyEvent,
    onKey: (EditorKey) -> Boolean,
): Boolean {
    // Any Alt or Shift held with Ctrl skips all shortcuts and leaves the event to the editor.
    if (!e.isCtrlPressed || e.isAltPressed || e.isShiftPressed) return false
    RICH_KEYS[e.key]?.let {
        body.format(it)
        return true
    }
    return when (e.key) {
        Key.K -> onKey(EditorKey.Link)
        // pasteHtml runs only if onKey declines the image paste; if both return false the editor
        // does its own paste.
        Key.V -> onKey(EditorKey.PasteImage) || body.pasteHtml()
        else -> false
    }
}

@Composable
fun RemoveQuoteButton(onClick: () -> Unit) =
    TextButton(onClick = onClick) { Text("Remover citação do histórico", style = MaterialTheme.typography.labelSmall) }
