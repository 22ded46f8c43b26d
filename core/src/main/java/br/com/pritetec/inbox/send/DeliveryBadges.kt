package br.com.pritetec.inbox.send

import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.db.Local_outbox

/**
 * Tradução do status local e do `delivery_status` de uma linha em [DeliveryStage].
 * Valor de entrega desconhecido vira [DeliveryStage.Sent], nunca "entregue" por engano.
 */
object DeliveryBadges {

  /** Estágio + detalhe padrão por `delivery_status`. */
  private val byDeliveryStatus: Map<String, Pair<DeliveryStage, String?>> = mapOf(
      "sent" to (DeliveryStage.Sent to null),
      "deferred" to (DeliveryStage.Deferred to null),
      "delivered" to (DeliveryStage.Delivered to null),
      "bounced" to (DeliveryStage.Bounced to null),
      "suppressed" to (DeliveryStage.Bounced to
          "Endereço bloqueado no WeS Mailer por recusas ou denúncias anteriores."),
      "complained" to (DeliveryStage.Complained to null),
      "failed" to (DeliveryStage.Failed to null),
      "canceled" to (DeliveryStage.Failed to "Envio cancelado no WeS Mailer."),
  )

  /** Estágio de uma linha: o status local decide; em `sent`, o `delivery_status` refina. */
  fun stage(localStatus: String, deliveryStatus: String?): DeliveryStage =
      when (localStatus) {
        "failed" -> DeliveryStage.Failed
        "sent" -> deliveryStatus?.let(byDeliveryStatus::get)?.first ?: DeliveryStage.Sent
        else -> DeliveryStage.Queued
      }

  /** Estágio + texto da pílula. [queuedText] é o detalhe das linhas na fila. */
  fun of(row: Local_outbox, queuedText: String): DeliveryBadge {
    // delivery_status only counts when the local status is "sent"; a local "failed" stays Failed
    // whatever the server reports.
    val stage = stage(row.status, row.delivery_status)
    // Failed also comes from delivery "failed" or "canceled"; e.g. "canceled" with no detail or
    // error shows "Envio cancelado no WeS Mailer.".
    val detail = when (stage) {
      // queuedText replaces any stored detail while the row waits.
      DeliveryStage.Queued -> queuedText
      // Falha: o detalhe do destinatário vem antes do erro de envio e do texto padrão.
      DeliveryStage.Failed -> row.delivery_detail ?: row.error ?: byDeliveryStatus[row.delivery_status]?.second
      // Demais estágios vêm do servidor do destinatário.
      else -> row.delivery_detail ?: byDeliveryStatus[row.delivery_status]?.second
    }
    return DeliveryBadge(stage, detail)
  }

  /** Forma canônica (sem `<>`, minúscula) para comparar Message-IDs. */
  fun normalizeMessageId(id: String?): String? =
      id?.trim()?.removePrefix("<")?.removeSuffix(">")?.lowercase()?.ifEmpty { null }

  /**
   * Pareia só mensagens `out` cujo Message-ID normalizado bate com o
   * `sent_message_id` de uma linha; as demais ficam de fora.
   */
  fun byMessage(
      messages: List<Message>,
      rows: List<Local_outbox>,
      badgeOf: (Local_outbox) -> DeliveryBadge,
  ): Map<Long, DeliveryBadge> {
    // "<ABC@x>" and " abc@x " both key as "abc@x"; rows without an ID are dropped, and a repeated
    // ID keeps the later row.
    val byId = rows.mapNotNull { row -> normalizeMessageId(row.sent_message_id)?.let { it to row } }.toMap()
    // Skips scanning messages when no row can match.
    if (byId.isEmpty()) return emptyMap()
    // A null or blank messageId normalizes to null, which is never a key, so that message gets no
    // badge.
    return messages.filter { it.direction == "out" }.mapNotNull { message ->
      byId[normalizeMessageId(message.messageId)]?.let { message.id to badgeOf(it) }
    }.toMap()
  }
}
