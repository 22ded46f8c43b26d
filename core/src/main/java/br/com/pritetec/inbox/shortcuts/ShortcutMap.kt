package br.com.pritetec.inbox.shortcuts

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Bindings atuais = padrões de fábrica + overrides que o usuário personalizou.
 * Persiste só o que difere do padrão. Imutável: cada edição devolve
 * um mapa novo.
 */
class ShortcutMap(private val overrides: Map<ShortcutAction, List<KeyChord>> = emptyMap()) {

    /**
     * An empty override list leaves the action with no chords; only a missing key falls back to
     * the defaults.
     */
    fun chords(action: ShortcutAction): List<KeyChord> = overrides[action] ?: action.defaults

    fun isCustom(action: ShortcutAction): Boolean = action in overrides

    /** Ação que um atalho dispara no contexto indicado por [list]. */
    fun action(chord: KeyChord, list: Boolean): ShortcutAction? =
        ShortcutAction.entries.firstOrNull { it.list == list && chord in chords(it) }

    /** Rótulo do primeiro atalho de [action], se houver. */
    fun label(action: ShortcutAction): String? = chords(action).firstOrNull()?.label()

    /** Atalho já usado por outra ação do mesmo contexto, se houver. */
    fun conflict(chord: KeyChord, action: ShortcutAction): ShortcutAction? =
        ShortcutAction.entries.firstOrNull { other ->
            other != action && other.list == action.list && chord in chords(other)
        }

    /** Redefine as combinações de [action] inteira. */
    fun with(action: ShortcutAction, chords: List<KeyChord>): ShortcutMap {
        val next = overrides.toMutableMap()
        // Matching the defaults drops the override so only differences are stored; other lists are
        // saved without duplicates.
        if (chords == action.defaults) next.remove(action) else next[action] = chords.distinct()
        return ShortcutMap(next)
    }

    /** Acrescenta [chord] a [action], tirando-o de quem o tinha. */
    fun assign(chord: KeyChord, action: ShortcutAction): ShortcutMap {
        val other = conflict(chord, action)
        // Take the chord from the other action first, so the new binding doesn't leave it on two
        // actions in the same context.
        val freed = if (other != null) with(other, chords(other) - chord) else this
        // Reads from freed rather than this so the removal above is kept.
        return freed.with(action, freed.chords(action) + chord)
    }

    /** Volta [action] ao padrão. */
    fun reset(action: ShortcutAction): ShortcutMap = ShortcutMap(overrides - action)

    /** Só os overrides entram no JSON — o resto é igual ao default do código. */
    fun toJson(): JsonObject = JsonObject(overrides.entries.associate { (action, chords) ->
        action.key to JsonArray(chords.map { JsonPrimitive(it.serialize()) })
    })

    companion object {
        /** Chaves desconhecidas e valores que não são array são ignorados. */
        fun fromJson(json: JsonElement?): ShortcutMap {
            // A missing or non-object value gives the defaults for every action.
            val obj = json as? JsonObject ?: return ShortcutMap()
            val byKey = ShortcutAction.entries.associateBy { it.key }
            val overrides = obj.mapNotNull { (key, value) ->
                val action = byKey[key] ?: return@mapNotNull null
                // Chords that fail to parse are dropped; if none parse, the action is stored with
                // no chords.
                val chords = (value as? JsonArray)
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull?.let(KeyChord::parse) }
                    ?: return@mapNotNull null
                action to chords
            }.toMap()
            return ShortcutMap(overrides)
        }
    }
}
