/*
 * Shows the reader's extra dialogs, each driven by a nullable state flow on vm.mailExtras. While a
 * flow holds a value, its dialog is composed. If several flows hold values, their dialogs are
 * composed together. Closing, dismissing and confirming all call back into mailExtras, and a
 * dialog stays on screen only while its flow value is non-null. The headers dialog shows a
 * HeadersView as an error, a loading note or raw text. The unsubscribe dialog reads an
 * UnsubscribeAsk; its info and busy flag choose the wording and decide whether confirming is
 * allowed.
 */
package br.com.pritetec.inbox.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import br.com.pritetec.inbox.api.UnsubscribeInfo
import br.com.pritetec.inbox.ui.components.ConfirmDialog
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.OpenModals
import br.com.pritetec.inbox.ui.components.ResultBanner
import br.com.pritetec.inbox.ui.components.appDialogProperties
import br.com.pritetec.inbox.ui.contacts.AddContactDialog
import br.com.pritetec.inbox.ui.main.MainViewModel

/** The dialogs driven by `MailExtras`: the original-headers viewer, the
 *  unsubscribe confirmation and the create-contact form. */
@Composable
fun MailExtrasDialogs(vm: MainViewModel) {
    // The flows are collected during composition, so a value change recomposes this function and
    // shows or removes the dialog; null means no dialog.
    vm.mailExtras.headers.collectAsState().value?.let {
        HeadersDialog(view = it, onClose = vm.mailExtras::closeHeaders)
    }
    // The whole view model is passed because the dialog needs the mailExtras callbacks, and its
    // warning formats dates through vm.platform.
    vm.mailExtras.unsubscribe.collectAsState().value?.let {
        UnsubscribeDialog(vm, it)
    }
    // The create-contact form for the pending address and account.
    vm.mailExtras.adding.collectAsState().value?.let { (address, accountId) ->
        AddContactDialog(vm.app, address, accountId, onClose = { vm.mailExtras.closeAdding() })
    }
}

/** Test tag on the raw-headers content. */
const val RAW_HEADERS_TAG = "raw-headers"

/**
 * The body picks one of three states: an error, the loading note while text is still null, or the
 * fetched header text.
 */
@Composable
private fun HeadersDialog(view: HeadersView, onClose: () -> Unit) {
    // The clipboard is read here because a CompositionLocal cannot be read inside the
    // non-composable onClick lambda below.
    val clipboard = LocalClipboardManager.current
    OpenModals.Track()
    // Back presses and outside taps go to the same onClose as the "Fechar" button.
    Dialog(onDismissRequest = onClose, properties = appDialogProperties(false)) {
        Surface(
            modifier = Modifier.widthIn(max = 980.dp).padding(24.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp,
        ) {
            Column(
                Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    FaIcon(FaGlyph.Code, null, color = MaterialTheme.colorScheme.primary)
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Cabeçalhos originais",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // A blank subject, such as "   ", shows the placeholder instead of an
                        // empty line.
                        Text(
                            view.subject.ifBlank { "(sem assunto)" },
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // Raw headers as monospaced, selectable and scrollable text.
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 560.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The error is checked first, so it is shown even if text is also set.
                    when {
                        view.error != null -> ResultBanner(view.error, success = false)
                        // No error and no text means the fetch is still running.
                        view.text == null -> InfoText("Buscando no servidor de e-mail…")
                        else -> SelectionContainer(
                            Modifier.verticalScroll(rememberScrollState()).testTag(RAW_HEADERS_TAG),
                        ) {
                            Text(
                                text = view.text,
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The text is copied to a local so the null check also holds inside the
                    // onClick lambda. The copy button appears only after the text has loaded.
                    val text = view.text
                    if (text != null) {
                        OutlinedButton(onClick = {
                            clipboard.setText(AnnotatedString(text))
                        }) {
                            FaIcon(FaGlyph.Clipboard, null)
                            Spacer(Modifier.width(6.dp))
                            Text("Copiar")
                        }
                    }
                    TextButton(onClick = onClose) { Text("Fechar") }
                }
            }
        }
    }
}

/**
 * The body has four states: an error, info still null (being checked), info saying no usable
 * method exists, or the explanation plus an optional repeat warning.
 */
@Composable
private fun UnsubscribeDialog(vm: MainViewModel, ask: UnsubscribeAsk) {
    val info = ask.info
    // The label switches to "Pedindo…" while busy. Confirming is enabled only when info is loaded
    // and available and no request is running. When info is null, `info?.available == true`
    // evaluates to false.
    ConfirmDialog(
        title = "Cancelar inscrição?",
        confirmLabel = if (ask.busy) "Pedindo…" else "Cancelar inscrição",
        onConfirm = vm.mailExtras::confirmUnsubscribe,
        onDismiss = vm.mailExtras::dismissUnsubscribe,
        icon = FaGlyph.EnvelopeOpen,
        // Nothing to confirm when there's no usable way out of the list.
        confirmEnabled = info?.available == true && !ask.busy,
    ) {
        // A message without a sender falls back to the generic "o remetente".
        val who = ask.message.from?.display() ?: "o remetente"
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                ask.error != null -> ResultBanner(ask.error, success = false)
                info == null -> InfoText("Conferindo o pedido de descadastro de $who…")
                !info.available -> InfoText(
                    "Esta mensagem não traz um jeito válido de cancelar a inscrição.",
                )
                else -> {
                    Text(howText(info, who), style = MaterialTheme.typography.bodyMedium)
                    // The warning appears only when an earlier unsubscribe request was recorded
                    // for this info.
                    if (info.previousCount > 0) PreviousWarning(vm, info)
                }
            }
        }
    }
}

/** Plain-language preview of what the one action does, keyed by unsubscribe method. */
private fun howText(info: UnsubscribeInfo, who: String): String {
    // The target is preferred, then the domain. For example, a null target with domain "lista.org"
    // names "lista.org".
    val target = info.target ?: info.domain ?: "o remetente"
    // Any method other than "one_click" or "mailto" gets the browser-page wording.
    return when (info.method) {
        "one_click" ->
            "Você não vai mais receber mensagens de $who. O pedido vai direto para $target, sem abrir o site."
        "mailto" ->
            "O WeS Inbox vai mandar um e-mail de descadastro para $target, pela sua conta."
        else ->
            "A página de descadastro de $target vai abrir no navegador para você confirmar lá."
    }
}

/**
 * Warns that an unsubscribe was already requested, giving the count and, when known, the last
 * time.
 */
@Composable
private fun PreviousWarning(vm: MainViewModel, info: UnsubscribeInfo) {
    val colors = MaterialTheme.colorScheme
    // The leading space separates this sentence from the one before it. When lastAt is null the
    // part is an empty string, and the text ends after the count.
    val at = info.lastAt?.let { " O último foi em ${vm.platform.formatDateTime(it)}." }.orEmpty()
    // Singular versus plural: 1 gives "1 vez", 3 gives "3 vezes".
    val times = if (info.previousCount == 1) "1 vez" else "${info.previousCount} vezes"
    Surface(shape = MaterialTheme.shapes.small, color = colors.tertiaryContainer, contentColor = colors.onTertiaryContainer) {
        Row(
            Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FaIcon(FaGlyph.TriangleExclamation, null)
            // For example, with previousCount 2, no domain and no lastAt, this reads "…de este
            // site 2 vezes. Se os e-mails…". The trailing space before "Se" keeps the sentences
            // apart whether or not the date is present.
            Text(
                "Você já pediu o descadastro de ${info.domain ?: "este site"} $times.$at " +
                    "Se os e-mails continuarem chegando, o link pode ser falso: use \"Bloquear remetente…\".",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
