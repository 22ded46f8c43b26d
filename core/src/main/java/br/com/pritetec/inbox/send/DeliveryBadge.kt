package br.com.pritetec.inbox.send

/**
 * Estágio + texto pronto da pílula na linha. O rótulo vem sempre do estágio;
 * o tooltip, do detalhe específico quando existe.
 */
data class DeliveryBadge(
    val stage: DeliveryStage,
    val detail: String? = null,
) {

  /**
   * Label and error flag always follow stage; a custom detail only changes the tooltip.
   */
  val label: String get() = stage.label

  val isError: Boolean get() = stage.isError

  /** Texto do tooltip: o detalhe específico quando existe, senão o padrão do estágio. */
  val tip: String get() = detail?.takeIf { it.isNotBlank() } ?: stage.explanation
}
