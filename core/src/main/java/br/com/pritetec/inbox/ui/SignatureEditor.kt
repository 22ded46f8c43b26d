package br.com.pritetec.inbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.html.AnnotatedHtml
import br.com.pritetec.inbox.html.MailDocuments
import br.com.pritetec.inbox.html.RenderedSignature
import br.com.pritetec.inbox.html.SignatureFormat
import br.com.pritetec.inbox.html.SignatureVariables
import br.com.pritetec.inbox.ui.components.CodeEditor
import br.com.pritetec.inbox.ui.components.PaperPreview
import br.com.pritetec.inbox.ui.components.Tip
import br.com.pritetec.inbox.ui.components.VariableChips
import br.com.pritetec.inbox.ui.components.VariableHint
import br.com.pritetec.inbox.ui.components.rememberMailTheme

/** Test tag of the signature preview. */
const val SIGNATURE_PREVIEW_TAG = "signature-preview"

/**
 * A signature input that accepts **plain text** as well as **full HTML** in the same code field.
 *
 * It is a [SignatureCodeField] (label, format caption with a hint, [CodeEditor] and variable chips)
 * followed by an optional note and a live preview inside a [PaperPreview], which formats the input
 * via [SignatureFormat].
 *
 * When a [platform] is supplied and the signature is not empty, the preview is rendered through the
 * platform's mail body view ([SignatureView]); otherwise it falls back to [SignaturePreview].
 *
 * @param note optional caveat rendered under the field in the tertiary colour.
 * @param platform the [PlatformActions] used to render the preview through the mail body view;
 *   `null` falls back to [SignaturePreview].
 */
@Composable
fun SignatureEditor(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    vars: SignatureVariables,
    modifier: Modifier = Modifier,
    note: String? = null,
    platform: PlatformActions? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Edits go straight to the caller through onChange, and the preview below renders whatever
        // value comes back.
        SignatureCodeField(label = label, value = value, onChange = onChange, vars = vars)
        if (note != null) {
            Text(
                note,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
        // Live preview of the current value, borrowing [platform] when one is bound (see [SignatureView]).
        PaperPreview(title = "Pré-visualização") {
            SignaturePreviewFor(value, vars, platform)
        }
    }
}

/**
 * Editor + variable chips for a signature, without its preview.
 */
@Composable
fun SignatureCodeField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    vars: SignatureVariables,
    height: Dp = 220.dp,
) {
    // Local editing state, so the selection is kept while typing. The incoming `value` is the source
    // of truth: while the local text agrees with it we keep ours (cursor stays put); otherwise the
    // field is reseeded from `value` with the cursor at its end.
    val textFor = remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // If the parent supplies a different text, such as after a reset, the field reseeds it with
    // the cursor at its end.
    val current =
        if (textFor.value.text == value) textFor.value
        else TextFieldValue(value, TextRange(value.length))

    // Replaces the current selection with the token and puts the cursor after it.
    val insert = remember(current, onChange) {
        { token: String ->
            val sel = current.selection
            // Selection min/max are used because a selection can run backwards. With an empty
            // selection this is a plain insert: "Olá " with the cursor at 4 plus "{nome}" gives
            // "Olá {nome}" with the cursor at 10.
            val text = current.text.replaceRange(sel.min, sel.max, token)
            // The local state is set before onChange, so when the parent echoes the new text back
            // it matches and the cursor stays after the token instead of jumping to the end.
            textFor.value = TextFieldValue(text, TextRange(sel.min + token.length))
            onChange(text)
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Label + a muted caption naming both formats + a tip explaining the conventions.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.labelLarge)
            Text(
                "HTML ou texto simples",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Tip(
                "**negrito** · *itálico* · [texto](https://site.com.br) vira link · " +
                    "linha só com --- vira traço · www. e https:// viram link · " +
                    "ou HTML completo (tabela, estilo, imagem)",
            ) {
                Text("ⓘ")
            }
        }
        CodeEditor(
            value = current,
            onValueChange = remember(value, onChange) {
                {
                    // The whole TextFieldValue is kept, selection included, so the next
                    // recomposition with a matching value reuses it.
                    textFor.value = it
                    // Cursor or selection moves alone keep the same text and are kept locally
                    // without notifying the parent; only real text edits reach onChange.
                    if (it.text != value) onChange(it.text)
                }
            },
            height = height,
        )
        // One chip per variable, inserting its token at the cursor.
        VariableChips(hints = signatureHints(vars), onInsert = insert)
    }
}

/** The live signature preview, fed through [platform]'s mail body view when one is bound. */
@Composable
fun SignaturePreviewFor(value: String, vars: SignatureVariables, platform: PlatformActions?) {
    // Formatting reruns only when the input text or the variables change, not on every
    // recomposition.
    val rendered = remember(value, vars) { SignatureFormat.render(value, vars) }
    // An empty rendered signature always shows the local placeholder, even when a platform is
    // bound.
    if (platform != null && !rendered.isEmpty) {
        SignatureView(platform, rendered)
    } else {
        SignaturePreview(rendered)
    }
}

/** Id of the placeholder message built for the live preview. */
private const val SIGNATURE_PREVIEW_ID = -1L

/**
 * Renders a signature through the platform's mail body view, as a placeholder [Message] with the
 * signature's text and HTML and a document built with the current mail theme.
 */
@Composable
fun SignatureView(platform: PlatformActions, signature: RenderedSignature, modifier: Modifier = Modifier) {
    val theme = rememberMailTheme()
    val message = remember(signature) {
        // Every preview uses the same fixed placeholder id, and a new message is built only when
        // the signature changes.
        Message(id = SIGNATURE_PREVIEW_ID, bodyText = signature.text, bodyHtml = signature.html)
    }
    // The body view is looked up once per platform instance.
    val mailBodyView = remember(platform) { platform.mailBodyView }
    // The document is rebuilt when the signature or the mail theme changes. The signature is the
    // user's own text, so its images are shown.
    val document = remember(signature, theme) {
        val html = signature.html
        MailDocuments.build(html, signature.text, imagesAllowed = true, theme = theme)
    }
    // Links open through the platform's openUrl.
    mailBodyView.Show(
        message = message,
        document = document,
        onLink = platform::openUrl,
        // Zooming is not used here.
        onZoom = { },
        modifier = modifier,
    )
}

/**
 * Preview of a signature rendered via [AnnotatedHtml], or a placeholder when it is empty.
 */
@Composable
fun SignaturePreview(signature: RenderedSignature, modifier: Modifier = Modifier) {
    val linkColor = MaterialTheme.colorScheme.primary
    val quoteColor = MaterialTheme.colorScheme.onSurfaceVariant
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag(SIGNATURE_PREVIEW_TAG),
        color = Color.Transparent,
    ) {
        // Emptiness is judged on the rendered signature, so the placeholder text appears instead
        // of an empty box.
        if (signature.isEmpty) {
            Text(
                "(sem assinatura)",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(4.dp),
            )
        } else {
            val text = remember(signature, linkColor) {
                AnnotatedHtml.render(signature.html, linkColor, quoteColor)
            }
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The `{token}` shortcuts offered as chips, each with its description and the current value. */
private fun signatureHints(vars: SignatureVariables): List<VariableHint> = listOf(
    VariableHint("nome", "Seu nome (Minha conta)", vars.name),
    VariableHint("cargo", "Seu cargo (Minha conta)", vars.jobTitle),
    VariableHint("projeto", "Nome do projeto da conta", vars.project),
    VariableHint("site", "Site do projeto", vars.site),
    VariableHint("email", "E-mail da caixa", vars.email),
)
