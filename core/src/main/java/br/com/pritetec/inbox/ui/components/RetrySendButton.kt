package br.com.pritetec.inbox.ui.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import br.com.pritetec.inbox.db.Local_outbox
import br.com.pritetec.inbox.send.DeliveryBadges
import br.com.pritetec.inbox.send.SendQueue

/**
 * Resend button for a failed send. Tapping asks before resending when the server
 * already tried the send, otherwise it retries with a single tap.
 *
 * The question is built by [resendQuestion].
 */
@Composable
fun RetrySendButton(
    queue: SendQueue,
    row: Local_outbox,
    fromEditor: Boolean = false,
    // When null, retries the row through the queue.
    onRetry: (() -> Unit)? = null,
    notify: (String) -> Unit
) {
    // Keyed on the row's client_uuid so an open question never carries over when this button is
    // reused for a different row.
    var asking by remember(row.client_uuid) { mutableStateOf(false) }
    // A caller's onRetry takes precedence; the fallback is remembered so the same lambda is reused
    // across recompositions.
    val retry = onRetry ?: remember(queue, row, notify) { { retryStored(queue, row, notify) } }
    TextButton(onClick = {
        if (queue.failedOnServer(row)) asking = true else retry()
    }) { Text("Tentar de novo") }

    if (asking) {
        // The dialog is styled as destructive only when a delivery status was recorded, since only
        // then may a second copy go out.
        val deliveryConfirmed = row.delivery_status != null
        ConfirmDialog(
            title = "Enviar de novo?",
            confirmLabel = "Enviar de novo",
            text = resendQuestion(row, fromEditor),
            destructive = deliveryConfirmed,
            onConfirm = {
                asking = false
                retry()
            },
            onDismiss = { asking = false }
        )
    }
}

/**
 * Retries [row] through the queue. When the server had already tried the send, tells
 * the user that it went back to the outbox as a new send.
 */
private fun retryStored(queue: SendQueue, row: Local_outbox, notify: (String) -> Unit) {
    // Read before retrying, so the notice matches the state the user tapped on rather than the
    // state after the retry.
    val wasResend = queue.failedOnServer(row)
    val ok = guardLocal(notify, "Não deu para tentar de novo") { queue.retry(row.client_uuid) }
    // guardLocal gives null on failure, so the notice appears only when retry returns true.
    if (ok == true && wasResend) {
        notify("Na fila de saída de novo, como envio novo.")
    }
}

/**
 * The resend question shown before a send the user should not repeat. Spells out what
 * the server already knows — the failure, and the WeS Mailer status when there is
 * one — and makes clear that "resend" is a brand-new send.
 */
fun resendQuestion(row: Local_outbox, fromEditor: Boolean): String = buildString {
    append("O servidor não conseguiu enviar este e-mail: ${row.error ?: "motivo desconhecido"}")
    row.delivery_status?.let { status ->
        val certainty = DeliveryBadges.stage("sent", status).label
        append("\n\nAtenção: ")
        append(
            if (status == "delivered") "depois disso, o WeS Mailer informou que este e-mail foi entregue"
            else "o WeS Mailer registrou este envio como \"$certainty\""
        )
        // A blank detail is skipped so no empty parentheses appear.
        row.delivery_detail?.takeIf { it.isNotBlank() }?.let { append(" ($it)") }
        append(". Enviar de novo pode mandar uma segunda cópia.")
    }
    append("\n\n")
    append(
        if (fromEditor) "\"Enviar de novo\" manda o que está no editor agora, com os anexos da aba, como um envio novo."
        else "\"Enviar de novo\" manda o mesmo e-mail, com os mesmos anexos, como um envio novo. Para mudar o destinatário ou o texto antes, use \"Editar e reenviar\" na Saída."
    )
}

/**
 * Runs [block]; on failure reports "[what]: reason." through [notify] and returns null.
 */
fun <T> guardLocal(notify: (String) -> Unit, what: String, block: () -> T): T? =
    try {
        block()
    } catch (e: Exception) {
        // Falls back from the message to the class name, then to fixed text, because both can be
        // null.
        notify("$what: ${e.message ?: e::class.simpleName ?: "erro no banco local"}.")
        null
    }
