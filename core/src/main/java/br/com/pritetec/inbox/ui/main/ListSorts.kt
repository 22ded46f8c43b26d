package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ListGroup
import br.com.pritetec.inbox.api.ListOrder
import br.com.pritetec.inbox.data.PrefsRepository
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A ordem da lista é guardada por lugar (a view ou a pasta), não como
 * preferência global, no blob `list_sort`. Busca não guarda ordem.
 */
object ListSorts {
    const val KEY = "list_sort"

    /** Chave estável do lugar; null em busca. */
    fun keyOf(selection: Selection): String? = when (selection) {
        is Selection.Folder -> "f${selection.folderId}"
        is Selection.View -> "v:${selection.view}"
        // Resultado de busca não guarda ordem.
        is Selection.Search -> null
    }

    /** Padrão de cada lugar: nas views, mais novos primeiro agrupado por conta;
     *  fora delas, mais novos primeiro. */
    fun defaultFor(selection: Selection): ListOrder = when (selection) {
        is Selection.View -> ListOrder.newest.copy(
            group = ListGroup.Account,
        )
        else -> ListOrder.newest
    }

    /** A ordem salva para este lugar (ou o padrão, se nunca escolheu). */
    fun of(prefs: PrefsRepository, selection: Selection): ListOrder {
        // Search has no key, so it always opens newest first, even inside the unified view whose
        // default groups by account.
        val key = keyOf(selection) ?: return ListOrder.newest
        // A blob that is not an object, or an entry that is not a primitive, reads as nothing
        // saved.
        val saved = (prefs.prefs.value[KEY] as? JsonObject)?.get(key)
            ?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
        // Ordem salva ilegível ou desconhecida volta ao padrão do lugar.
        return saved?.let { ListOrder.parse(it) } ?: defaultFor(selection)
    }

    /** Guarda a escolha para o lugar; o padrão do lugar limpa a entrada. */
    fun set(prefs: PrefsRepository, selection: Selection, order: ListOrder) {
        val key = keyOf(selection) ?: return
        // A missing or non-object blob starts empty and is replaced whole.
        val all = (prefs.prefs.value[KEY] as? JsonObject) ?: JsonObject(emptyMap())
        // Storing the place's default removes its entry, so the place keeps following defaultFor.
        val next = if (order == defaultFor(selection)) {
            JsonObject(all - key)
        } else {
            JsonObject(all + (key to JsonPrimitive(order.key)))
        }
        // Sem mudança real não grava.
        if (next != all) prefs.update(mapOf(KEY to next))
    }
}
