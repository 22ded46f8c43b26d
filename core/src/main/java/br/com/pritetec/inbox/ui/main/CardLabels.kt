package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.MailLabel
import br.com.pritetec.inbox.send.DeliveryBadge

/**
 * Rótulos mostrados no card: categoria, digitação, data, selo de entrega e marcadores.
 */
internal data class CardLabels(
    val categoryName: String?,
    val typingName: String?,
    val date: String,
    val delivery: DeliveryBadge?,
    val labels: List<MailLabel> = emptyList(),
)
