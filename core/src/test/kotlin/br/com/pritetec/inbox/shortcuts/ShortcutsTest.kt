/*
 * Checks the shortcut model and its persistence. The tests cover editing and saving overrides
 * through PrefsRepository over a loopback server, reading stored JSON overrides, parsing and
 * labelling key chords, and the timing rules of the double-Shift gesture. The save test observes
 * the result in two places, the Shortcuts.map flow and the global ShortcutBridge. It polls both
 * under timeouts because the save completes on a background scope.
 */
package br.com.pritetec.inbox.shortcuts

import br.com.pritetec.inbox.Loopback
import br.com.pritetec.inbox.api.MemoryKeyValueStore
import br.com.pritetec.inbox.data.PrefsRepository
import br.com.pritetec.inbox.signedIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** User shortcuts: overrides saved in the prefs, chord text, the double-Shift gesture. */
class ShortcutsTest {
    private val ctrlN = KeyChord.ctrl("N")

    @Test
    fun overridesMoveAChordAndAreSavedAsDifferencesOnly() = runBlocking {
        Loopback().use { server ->
            val api = signedIn(server)
            // Background scope for the prefs and shortcut flows; it is cancelled in finally so no
            // coroutine outlives the test.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                val shortcuts = Shortcuts(PrefsRepository(api, MemoryKeyValueStore(), scope), scope)
                // Assigning Ctrl+N to Refresh moves it: Refresh keeps F5 and gains Ctrl+N, and
                // NewMessage loses it.
                val edited = shortcuts.map.value.assign(ctrlN, ShortcutAction.Refresh)
                assertEquals(listOf(KeyChord("F5"), ctrlN), edited.chords(ShortcutAction.Refresh))
                assertTrue(edited.chords(ShortcutAction.NewMessage).isEmpty())
                // The chord already belongs to Refresh, so checking it against Refresh reports no
                // conflict.
                assertNull(edited.conflict(ctrlN, ShortcutAction.Refresh))

                shortcuts.save(edited)
                val saved = withTimeout(5000) { shortcuts.map.first { it.isCustom(ShortcutAction.Refresh) } }
                assertEquals(ShortcutAction.Refresh, saved.action(ctrlN, list = false))
                // Keys typed in the WebView resolve through the bridge, which follows the saved map.
                withTimeout(5000) { while (ShortcutBridge.actionFor(ctrlN) != ShortcutAction.Refresh) delay(10) }
                // Only actions that differ from their defaults are stored: refresh gained a chord
                // and newMessage lost one.
                assertEquals(setOf("refresh", "newMessage"), saved.toJson().keys)

                // Put back to the defaults, an action is no longer stored.
                val back = saved.with(ShortcutAction.Refresh, ShortcutAction.Refresh.defaults)
                    .reset(ShortcutAction.NewMessage)
                // With every action back at its defaults, the stored JSON is empty and Ctrl+N
                // again opens a new message.
                assertTrue(back.toJson().isEmpty())
                assertEquals(ShortcutAction.NewMessage, back.action(ctrlN, list = false))
            } finally {
                scope.cancel()
                api.http.close()
            }
        }
    }

    @Test
    fun storedOverridesSkipUnknownActionsAndUnreadableChords() {
        val map = ShortcutMap.fromJson(Json.parseToJsonElement(
            """{"refresh":["ctrl+shift+F5","cmd+R","ctrl+b"],"semNome":["ctrl+X"],"newMessage":"ctrl+M"}""",
        ))
        // Of the three refresh chords only ctrl+shift+F5 is kept; the unknown action is ignored,
        // and a newMessage value that is a plain string rather than a list leaves that action at
        // its defaults.
        assertEquals(listOf(KeyChord("F5", ctrl = true, shift = true)), map.chords(ShortcutAction.Refresh))
        assertFalse(map.isCustom(ShortcutAction.NewMessage))
    }

    @Test
    fun chordTextRoundTrips() {
        // Modifier order, letter case and repeated modifiers do not matter to parse.
        assertEquals(KeyChord("B", ctrl = true, shift = true), KeyChord.parse("Shift+CTRL+ctrl+B"))
        // Every default chord must parse back to itself from its serialized text; the text is also
        // the failure message.
        for (chord in ShortcutAction.entries.flatMap { it.defaults }) {
            assertEquals(chord, KeyChord.parse(chord.serialize()), chord.serialize())
        }
        assertEquals("Ctrl+Shift+1", KeyChord.ctrl("DIGIT1", shift = true).label())
        // A plain letter without a modifier is not usable, while a function key alone is.
        assertFalse(KeyChord("B").usable)
        assertTrue(KeyChord("F5").usable)
        assertTrue(KeyChord.ctrl("B").reservedForEditing)
    }

    @Test
    fun doubleShiftNeedsTwoCleanTapsCloseTogether() {
        var clock = 0L
        val gesture = DoubleShift(windowMs = 400, now = { clock })
        // Moves the clock to at, presses and releases Shift, and returns whether that release
        // completed a double tap.
        fun tap(at: Long): Boolean { clock = at; gesture.shiftDown(); return gesture.shiftUp() }
        assertFalse(tap(0))
        // 300 ms after the first tap is inside the 400 ms window, so the pair fires.
        assertTrue(tap(300))
        assertFalse(tap(1000))
        // The tap at 1000 starts fresh after the fired pair, and 1500 is 500 ms later, beyond the
        // window.
        assertFalse(tap(1500)) // too late: this tap starts a new pair
        gesture.shiftDown()
        gesture.otherKey() // Shift+A is typing, not a tap
        assertFalse(gesture.shiftUp())
        // Another key during the press clears the pending tap, so 1600 counts as a first tap even
        // though it is only 100 ms after 1500.
        assertFalse(tap(1600))
        assertTrue(tap(1700))
    }
}
