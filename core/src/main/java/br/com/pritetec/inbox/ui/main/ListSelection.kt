package br.com.pritetec.inbox.ui.main

/** Regras de selecção da lista: clique, teclado, tudo e poda. */
object ListSelection {

    fun click(
        p: Picked,
        order: List<Long>,
        id: Long,
        kind: ClickKind,
    ): Picked {
        return when (kind) {
            // Clique simples: mantém a seleção se `keeps`, senão seleciona só esta linha.
            ClickKind.Plain -> if (p.keeps) p.copy(cursor = id) else Picked(setOf(id), id)
            // Alterna a linha, que vira a âncora.
            ClickKind.Toggle -> {
                val ids = p.ids.toggle(id)
                // The rest of the selection becomes the base for a later range. For example, ids
                // {1,2} with a toggle on 3 gives ids {1,2,3}, anchor 3 and base {1,2}.
                Picked(ids, id, boxes = true, base = ids - id)
            }
            // Checkbox: só acumula sobre uma seleção feita por caixas.
            ClickKind.Check -> {
                // A selection made by plain clicks is dropped instead of extended.
                val ids = if (p.boxes) p.ids.toggle(id) else setOf(id)
                Picked(ids, id, boxes = true, base = ids - id)
            }
            ClickKind.Range -> {
                val (base, anchor) = rangeStart(p, p.cursor)
                range(base, anchor, order, id)
            }
        }
    }

    /** Base e âncora do intervalo: as do último intervalo se o cursor ainda está
     *  selecionado; senão a seleção atual e [here] (ou a âncora). */
    private fun rangeStart(
        p: Picked,
        here: Long?,
    ): Pair<Set<Long>, Long?> {
        // The last range is reused only while its cursor is still selected.
        val live = p.anchor != null && p.cursor != null && p.cursor in p.ids
        return if (live) p.base to p.anchor else p.ids to (here ?: p.anchor)
    }

    /** Alterna o id no conjunto (pode ficar vazio). */
    private fun Set<Long>.toggle(id: Long): Set<Long> = if (id in this) this - id else this + id

    /** Seleção contígua entre a âncora e [id], na ordem da lista. */
    private fun range(
        base: Set<Long>,
        anchor: Long?,
        order: List<Long>,
        id: Long,
    ): Picked {
        val from = if (anchor != null) order.indexOf(anchor) else -1
        val to = order.indexOf(id)
        return if (from >= 0 && to >= 0) {
            // With order [10,20,30,40], anchor 20 and id 40, this adds {20,30,40} to base. The
            // anchor stays and the cursor moves to 40.
            Picked(base + order.subList(minOf(from, to), maxOf(from, to) + 1), anchor, id, true, base)
        } else {
            // If the anchor or id is not in the list, only id is added, and it becomes the new
            // anchor.
            Picked(base + id, id, boxes = true, base = base)
        }
    }

    /** Move o cursor por [delta]; com [extend], estende a seleção desde a âncora. */
    fun move(
        p: Picked,
        order: List<Long>,
        openId: Long?,
        delta: Int,
        extend: Boolean,
    ): Picked? {
        if (order.isEmpty()) return null
        val cursor = p.cursor ?: openId
        val cur = if (cursor != null) order.indexOf(cursor) else -1
        val next = if (cur < 0) {
            // With no cursor in the list, moving down starts at the first row and moving up starts
            // at the last.
            if (delta > 0) 0 else order.lastIndex
        } else {
            (cur + delta).coerceIn(0, order.lastIndex)
        }
        val id = order[next]
        if (!extend) return if (p.keeps) p.copy(cursor = id) else Picked(setOf(id), id)

        val (base, anchor) = rangeStart(p, order.getOrNull(cur))
        // Sem âncora válida, o intervalo parte da linha atual (ou da nova).
        val from = order.getOrNull(cur) ?: id
        // A stale anchor that is no longer listed is replaced.
        return range(base, anchor?.takeIf { it in order } ?: from, order, id)
    }

    /** Marca/desmarca a linha em foco (cursor ou aberta) como um clique na checkbox. */
    fun toggleAtCursor(p: Picked, order: List<Long>, openId: Long?): Picked {
        val focus = p.cursor ?: openId
        return if (focus != null && focus in order) click(p, order, focus, ClickKind.Check) else p
    }

    /**
     * Base stays empty, so a following range starts fresh.
     */
    fun all(order: List<Long>): Picked = Picked(order.toSet(), order.firstOrNull(), boxes = true)

    /** Remove da seleção os ids que não estão mais na lista. */
    fun prune(p: Picked, order: List<Long>): Picked {
        val live = order.toSet()
        val ids = p.ids.filterTo(LinkedHashSet()) { it in live }
        // Filtering only removes ids, so an equal size means nothing changed and the same instance
        // is returned.
        if (ids.size == p.ids.size) return p
        return p.copy(
            ids = ids,
            anchor = p.anchor?.takeIf { it in live },
            cursor = p.cursor?.takeIf { it in live },
            base = p.base.filterTo(LinkedHashSet()) { it in live },
        )
    }
}
