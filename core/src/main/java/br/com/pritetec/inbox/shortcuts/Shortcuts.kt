/*
 * Turns the stored "shortcuts" preference into a live ShortcutMap and writes edits back to it.
 * Each emitted map is copied into ShortcutBridge while scope lives.
 */
package br.com.pritetec.inbox.shortcuts

import br.com.pritetec.inbox.data.PrefsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

/**
 * Acesso aos atalho(s) ativo(s) = padrões + o que o usuário personalizou.
 */
class Shortcuts(private val prefs: PrefsRepository, scope: CoroutineScope) {

    /**
     * Eager sharing with a seed parsed at once from the current prefs keeps value current before
     * any collector subscribes.
     */
    val map: StateFlow<ShortcutMap> = prefs.prefs
        .map { ShortcutMap.fromJson(it["shortcuts"]) }
        .stateIn(
            scope,
            SharingStarted.Eagerly,
            ShortcutMap.fromJson(prefs.prefs.value["shortcuts"]),
        )

    init {
        // Mantém o ShortcutBridge com o mapa atual.
        map.onEach { ShortcutBridge.map = it }.launchIn(scope)
    }

    fun save(next: ShortcutMap) {
        prefs.update(mapOf("shortcuts" to next.toJson()))
    }

    /**
     * An empty map serializes to an empty object, so every action falls back to its defaults.
     */
    fun resetAll() = save(ShortcutMap())
}
