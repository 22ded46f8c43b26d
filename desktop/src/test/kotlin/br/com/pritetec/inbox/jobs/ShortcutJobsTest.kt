package br.com.pritetec.inbox.jobs

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.shortcuts.KeyChord
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.ShortcutBridge
import br.com.pritetec.inbox.ui.main.Selection
import br.com.pritetec.inbox.ui.main.handleListKey
import br.com.pritetec.inbox.ui.main.handleShortcut
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Job 94: the keys, as the window hands them to Shortcuts.kt (onPreviewKeyEvent and onKeyEvent). */
class ShortcutJobsTest {
    @Test
    fun theKeysMoveInTheListSizeTheFontOpenAndDriveTheComposerAndFollowTheUsersOwnKeys() = job {
        val main = signIn()
        main.select(Selection.View("unified"))
        until { main.list.value.items.size == 4 }
        main.screen.focusArea(FontArea.List)
        // List: ↓ opens the first conversation, ↓ again the next one.
        val first = main.list.value.items[0].id
        assertTrue(handleListKey(main, press(Key.DirectionDown)))
        until { main.reader.value.threadId == first }
        assertTrue(handleListKey(main, press(Key.DirectionDown)))
        until { main.reader.value.threadId.let { it != null && it != first } }
        // Font: Ctrl+= grows the focused area by a step.
        assertTrue(handleShortcut(main, press(Key.Equals, ctrl = true)))
        assertEquals(110, app.device.settings.value.fontScale(FontArea.List))
        // The user's own key for a new message (saved in the prefs, as the settings screen does).
        app.shortcuts.save(app.shortcuts.map.value.assign(KeyChord.ctrl("E"), ShortcutAction.NewMessage))
        until { KeyChord.ctrl("E") in ShortcutBridge.map.chords(ShortcutAction.NewMessage) }
        assertTrue(handleShortcut(main, press(Key.E, ctrl = true)))
        until { main.composer.value != null }
        // Composer: Ctrl+Shift+K opens the search of canned replies; list keys stay with the editor.
        assertTrue(handleShortcut(main, press(Key.K, ctrl = true, shift = true)))
        assertTrue(main.composer.value!!.state.value.templateSearchOpen)
        assertFalse(handleListKey(main, press(Key.DirectionDown)))
    }
}

/** A key pressed, as the window's key handlers receive it. */
@OptIn(InternalComposeUiApi::class)
private fun press(key: Key, ctrl: Boolean = false, shift: Boolean = false) =
    KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl, isShiftPressed = shift)
