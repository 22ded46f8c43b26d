package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.KeyValueStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Reader/theme settings, persisted as the [KEY] entry of the [PrefsRepository] blob.
 *
 * ## The look follows the SIZE class
 *
 * The stored look is kept PER BAND: each [ScreenBand] remembers its own layout, so moving
 * between bands shows that band's layout without the two overwriting each other.
 *
 * Readers observe the EFFECTIVE settings for the current band, so a screen never has to
 * know about [ScreenBand] to show the right layout.
 */
class DevicePrefs(
    private val kv: KeyValueStore,
    private val prefs: PrefsRepository,
    scope: CoroutineScope,
    band: ScreenBand = ScreenBand.Desktop,
) {
    private val _band = MutableStateFlow(band)
    val band: StateFlow<ScreenBand> = _band.asStateFlow()

    /**
     * Must stay below _band: read() uses _band.value, and properties initialise in declaration
     * order.
     */
    private val _settings = MutableStateFlow(read(prefs.prefs.value))
    val settings: StateFlow<DeviceSettings> = _settings.asStateFlow()

    /** The folders/threads folded in the side panel. */
    val collapsed: StateFlow<Set<String>> =
        settings
            .map { it.collapsed }
            .stateIn(scope, SharingStarted.Eagerly, settings.value.collapsed)

    /** Whether the OS appearance is dark; what [ThemeMode.System] resolves to. */
    var systemDark: Boolean = false

    init {
        // Re-read the effective settings whenever the stored prefs change.
        scope.launch {
            prefs.prefs.collect { _settings.value = read(it) }
        }
    }

    /**
     * A missing or undecodable entry falls back to StoredLook() defaults instead of throwing.
     */
    private fun stored(all: JsonObject): StoredLook =
        all[KEY]?.let { runCatching { json.decodeFromJsonElement(StoredLook.serializer(), it) }.getOrNull() }
            ?: StoredLook()

    private fun read(all: JsonObject): DeviceSettings = stored(all).on(_band.value)

    /** The window moved bands: show THAT band's layout. */
    fun setWindowWidth(dp: Int) {
        val next = ScreenBand.forWidth(dp)
        if (next == _band.value) return
        _band.value = next
        // _band is set first because read() picks the layout of _band.value.
        _settings.value = read(prefs.prefs.value)
    }

    /** Move a look stored under [LEGACY_KEY] into the prefs blob, unless one is already there. */
    fun adoptLegacy() {
        val old = kv.get(LEGACY_KEY) ?: return
        // Removed even when a look already exists or the old value fails to decode, so adoption
        // runs at most once.
        kv.remove(LEGACY_KEY)
        if (prefs.prefs.value.containsKey(KEY)) return
        runCatching { json.decodeFromString(DeviceSettings.serializer(), old) }
            .getOrNull()
            ?.let { save(it) }
    }

    fun update(change: (DeviceSettings) -> DeviceSettings) {
        val next = change(_settings.value)
        // An unchanged result skips the write entirely.
        if (next == _settings.value) return
        save(next)
    }

    private fun save(next: DeviceSettings) {
        // Set before persisting so readers see the change at once; the collector in init later
        // re-reads the same value.
        _settings.value = next
        // Re-reads the stored look and replaces only the current band's entry, so other bands keep
        // their own layouts.
        val look = stored(prefs.prefs.value).with(_band.value, next)
        prefs.update(mapOf(KEY to json.encodeToJsonElement(StoredLook.serializer(), look)))
    }

    fun setWidth(column: PaneColumn, dp: Int) = update {
        // Stored width is clamped to the column's min..max range.
        it.copy(columnWidths = it.columnWidths + (column to dp.coerceIn(column.min, column.max)))
    }

    /** Open or shut the reader side panel. */
    fun setSidePanelOpen(open: Boolean) = update { it.copy(sidePanelOpen = open) }

    /** Toggle the reader side panel open/shut. */
    fun toggleSidePanel() = update { it.copy(sidePanelOpen = !it.sidePanelOpen) }

    /** Open or shut the folder list column. */
    fun setFolderColumnOpen(open: Boolean) = update { it.copy(folderColumnOpen = open) }

    /** Toggle the folder list open/shut. */
    fun toggleFolderColumn() = update { it.copy(folderColumnOpen = !it.folderColumnOpen) }

    /** Set one area's size as a percentage of its role default (clamped by [FontScale.clamp]). */
    fun setFontScale(area: FontArea, percent: Int) =
        update { it.copy(fontScales = it.fontScales + (area to FontScale.clamp(percent))) }

    /**
     * One step is 10 percent: 110 with steps = -2 gives 90, then FontScale.clamp applies.
     */
    fun stepFontScale(area: FontArea, steps: Int) = setFontScale(area, settings.value.fontScale(area) + steps * FontScale.STEP)

    /** Return one area to its built-in role default. */
    fun resetFontScale(area: FontArea) = update { it.copy(fontScales = it.fontScales - area) }

    fun setTheme(mode: ThemeMode) = update { it.copy(theme = mode) }

    /** Flip between Light and Dark from whatever is currently showing. */
    fun toggleTheme() {
        // System resolves through systemDark, so the toggle flips whatever is actually showing.
        val dark = when (settings.value.theme) {
            ThemeMode.System -> systemDark
            ThemeMode.Light -> false
            ThemeMode.Dark -> true
        }
        setTheme(if (dark) ThemeMode.Light else ThemeMode.Dark)
    }

    fun setDarkenMail(on: Boolean) = update { it.copy(darkenMail = on) }

    fun setOpenTools(names: List<String>) = update { it.copy(openTools = names) }

    fun setCollapsed(keys: Set<String>) = update { it.copy(collapsed = keys) }

    fun setReaderHeaderReduced(on: Boolean) = update { it.copy(readerHeaderReduced = on) }

    companion object {
        /** The entry of the prefs blob holding the [StoredLook]. */
        const val KEY = "look"

        /** The [KeyValueStore] key of an older stored look, adopted by [adoptLegacy]. */
        const val LEGACY_KEY = "device_prefs"

        /** `encodeDefaults = false` leaves default values out of the stored JSON. */
        private val json =
            Json {
                // Lets stored JSON with fields unknown to the serializer still decode instead of
                // failing.
                ignoreUnknownKeys = true
                encodeDefaults = false
            }
    }
}
