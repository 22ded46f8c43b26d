package br.com.pritetec.inbox.send

/**
 * A decisão de onde cada mensagem mora, num só lugar para a tela e para o
 * aviso.
 */
object OutboxSections {
    /** Janela da seção Recente, em dias. */
    const val RECENT_DAYS = 7

    /** Teto da seção Recente. */
    const val RECENT_MAX = 30
    private const val DAY_MS = 86_400_000L

    /**
     * Only Sent and Delivered count as settled; every other stage, errors included, stays Pending.
     */
    fun section(stage: DeliveryStage): OutboxSection = when (stage) {
        DeliveryStage.Sent, DeliveryStage.Delivered -> OutboxSection.Recent
        else -> OutboxSection.Pending
    }

    fun alert(stages: List<DeliveryStage>): OutboxAlert {
        val pending = stages.filter { section(it) == OutboxSection.Pending }
        return when {
            pending.any(DeliveryStage::isError) -> OutboxAlert.Problem
            pending.isNotEmpty() -> OutboxAlert.Waiting
            else -> OutboxAlert.None
        }
    }

    /**
     * Separa [items] em pendentes e recentes. A seção Recente só tem os
     * concluídos dos últimos [RECENT_DAYS] dias, do mais novo ao mais velho,
     * até [RECENT_MAX].
     */
    fun <T> split(
        items: List<T>,
        now: Long,
        stageOf: (T) -> DeliveryStage,
        updatedAt: (T) -> Long,
    ): Map<OutboxSection, List<T>> {
        val (pending, settled) = items.partition { section(stageOf(it)) == OutboxSection.Pending }
        // The window is inclusive: an item updated exactly 7 days (604,800,000 ms) ago still
        // shows. Pending items get no window or cap and keep input order.
        val recent = settled
            .filter { now - updatedAt(it) <= RECENT_DAYS * DAY_MS }
            .sortedByDescending(updatedAt)
            .take(RECENT_MAX)
        // Both keys are always present, even when their lists are empty.
        return mapOf(OutboxSection.Pending to pending, OutboxSection.Recent to recent)
    }
}
