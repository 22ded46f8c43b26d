package br.com.pritetec.inbox.send

/**
 * Estágios visíveis da entrega de uma mensagem no Inbox, com rótulo da pílula,
 * se contam como erro e a explicação padrão do tooltip.
 */
enum class DeliveryStage(
    val label: String,
    val isError: Boolean,
    /** Texto padrão do tooltip quando não há detalhe específico. */
    val explanation: String,
) {
  Queued(
      label = "na fila",
      isError = false,
      explanation = "Ainda no Inbox: aguardando anexos, conexão ou a vez de sair.",
  ),
  Sent(
      label = "enviado",
      isError = false,
      explanation = "Saiu do Inbox; ainda sem notícia de entrega.",
  ),
  /**
   * Not an error: a deferred message may still be delivered on retry.
   */
  Deferred(
      label = "adiado (tentando de novo)",
      isError = false,
      explanation = "O servidor do destinatário pediu para tentar mais tarde; o envio é repetido sozinho.",
  ),
  Delivered(
      label = "entregue",
      isError = false,
      explanation = "O servidor do destinatário aceitou a mensagem.",
  ),
  /**
   * Also used for delivery status "suppressed", which supplies its own tooltip detail.
   */
  Bounced(
      label = "recusado (bounce)",
      isError = true,
      explanation = "O servidor do destinatário recusou a mensagem.",
  ),
  Complained(
      label = "marcado como spam",
      isError = true,
      explanation = "O destinatário marcou a mensagem como spam.",
  ),
  /**
   * The explanation shows only when there is no delivery_detail, no error and no canned text for
   * the status.
   */
  Failed(
      label = "falhou",
      isError = true,
      explanation = "O envio não saiu.",
  ),
}
