/*
 * Holds the user's UI preferences as one JSON object in a StateFlow. The object is seeded from the
 * session user's server blob, or else from the local key-value cache. Each update merges into the
 * state and writes the cache at once, then schedules a debounced PATCH through the shared
 * pending/job pair. flush sends right away. pullRemote takes the server copy only while nothing is
 * pending. reload resets everything when the session user changes.
 */
package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.KeyValueStore
import br.com.pritetec.inbox.api.apiJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Preferências de UI do usuário.
 *
 * O servidor guarda um blob JSON por usuário (ui_prefs). Aqui ficam as chaves
 * que o app consome, com um cache local por usuário.
 */
class PrefsRepository(
    private val api: ApiClient,
    private val kv: KeyValueStore,
    private val scope: CoroutineScope,
    private val debounceMs: Long = 1500,
) {
    companion object {
        const val KEY = "ui_prefs"
        const val RIGHT_PANEL_TAB = "right_panel_tab"
        const val AUTO_OPEN_USER_TAB = "auto_open_user_tab"
        const val LIST_LAYOUT = "list_layout"
        const val ACCOUNT_ORDER = "account_order"
        const val START_WITH_SYSTEM = "start_with_system"

        const val NOTIFICATIONS_PAUSED = "notifications_paused"
        const val NEW_MAIL_TOAST = "new_mail_toast"
        const val SHOW_VIEWS = "show_views"
        const val MINIMAL_FOLDERS = "minimal_folders"
        const val TRANSLATE_TO = "translate_to"
        const val SHORTCUTS = "shortcuts"

        /** Chave por conta do modo de pastas. */
        fun folderModeKey(accountId: Long) = "folders_mode_$accountId"
    }

    /**
     * Records which user id the current state belongs to; it must be set before _prefs is built,
     * and reload and pullRemote compare against it.
     */
    private var loadedFor: Long? = api.session.user?.id
    private val _prefs = MutableStateFlow(initial())
    val prefs: StateFlow<JsonObject> = _prefs.asStateFlow()

    private var pending: JsonObject? = null
    private var job: Job? = null

    private fun localKey(): String? = api.session.user?.let { "ui_prefs:${it.id}" }

    private fun initial(): JsonObject {
        val user = api.session.user ?: return JsonObject(emptyMap())
        // A non-empty server blob wins over the cache; an empty object falls through to the cached
        // string, and unparsable cache text falls through to an empty object.
        user.uiPrefs.takeIf { it.isNotEmpty() }?.let { return it }
        kv.get("ui_prefs:${user.id}")?.let { raw ->
            runCatching { apiJson.parseToJsonElement(raw).jsonObject }.getOrNull()
        }?.let { return it }
        return JsonObject(emptyMap())
    }

    /** Troca de usuário: recarrega do autoritativo (ou cache local). */
    fun reload() {
        val uid = api.session.user?.id
        // When the user is unchanged, nothing happens, so unsent edits survive; a null uid with a
        // null loadedFor also returns here.
        if (uid != null && uid == loadedFor) return
        // Drops the previous user's scheduled send and pending edits before the state is replaced.
        job?.cancel()
        pending = null
        loadedFor = uid
        _prefs.value = initial()
    }

    /** Traz as prefs vigentes do servidor, se não houver envio pendente. */
    suspend fun pullRemote() {
        if (pending != null) return
        val user = api.me()
        // Checked again after the suspending call, because an update or a user switch during me()
        // would otherwise be overwritten by stale server data.
        if (pending != null || user.id != loadedFor) return
        val remote = user.uiPrefs
        if (remote != _prefs.value) {
            _prefs.value = remote
            localKey()?.let { kv.put(it, remote.toString()) }
        }
    }

    /** Aplica mudanças localmente no ato e agenda o envio (debounce). */
    fun update(changes: Map<String, JsonElement>) {
        // Keys in changes override existing ones, e.g. {"a":true} plus {"a":false} gives
        // {"a":false}; if the result equals the current state, nothing is cached or sent.
        val merged = JsonObject(_prefs.value + changes)
        if (merged == _prefs.value) return
        _prefs.value = merged
        localKey()?.let { kv.put(it, merged.toString()) }
        pending = merged
        // Cancelling restarts the wait, so several updates within debounceMs end in a single send
        // of the latest merged object.
        job?.cancel()
        job = scope.launch {
            delay(debounceMs)
            send()
        }
    }

    /** Envia as pendências já, sem esperar o debounce. */
    suspend fun flush() {
        job?.cancel()
        send()
    }

    private suspend fun send() {
        // Pending is cleared only if it still equals what was sent, so a newer update made during
        // the PATCH stays queued; a failure leaves it for the next update or flush.
        val next = pending ?: return
        runCatching { api.patchPrefs(next) }
            .onSuccess { if (pending == next) pending = null }
        // Em caso de falha, mantém pendente.
    }

    // ── Acesso tipado ──

    fun bool(key: String, default: Boolean): Boolean =
        ((prefs.value[key] as? JsonPrimitive)?.booleanOrNull) ?: default

    /**
     * A JSON null, object or array falls back to default.
     */
    fun string(key: String, default: String): String =
        ((prefs.value[key] as? JsonPrimitive)?.contentOrNull) ?: default

    fun accountOrder(): List<Long> = AccountOrder.fromJson(prefs.value[ACCOUNT_ORDER])

    /**
     * Goes through update, so the new order is cached and sent like any other key.
     */
    fun setAccountOrder(order: List<Long>) {
        update(mapOf(ACCOUNT_ORDER to AccountOrder.toJson(order)))
    }

    fun setBool(key: String, value: Boolean) {
        update(mapOf(key to JsonPrimitive(value)))
    }

    fun setString(key: String, value: String) {
        update(mapOf(key to JsonPrimitive(value)))
    }
}
