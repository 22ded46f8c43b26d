package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.shortcuts.DoubleShift
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.ShortcutBridge
import br.com.pritetec.inbox.shortcuts.toChord
import br.com.pritetec.inbox.ui.composer.ComposeMode

/**
 * The global shortcut dispatcher. Reads the pressed chord on keyDown, resolves it to an action and
 * runs it. A handled key is consumed; any other key is handed back.
 */
fun handleShortcut(vm: MainViewModel?, e: KeyEvent): Boolean {
    // Only keyDown runs global actions. keyUp, or no view model yet, hands the key back untouched.
    if (vm == null || e.type != KeyEventType.KeyDown) return false
    // A key with no chord or no bound action returns false so the event keeps propagating.
    val action = e.toChord()?.let { ShortcutBridge.actionFor(it) } ?: return false
    return runShortcut(vm, action)
}

/** The actions that toggle the first to ninth label. */
private val labelKeys = listOf(
    ShortcutAction.Label1, ShortcutAction.Label2, ShortcutAction.Label3,
    ShortcutAction.Label4, ShortcutAction.Label5, ShortcutAction.Label6,
    ShortcutAction.Label7, ShortcutAction.Label8, ShortcutAction.Label9,
)

/** Shift double-tap gesture state for the list shortcuts. */
private val shiftTaps = DoubleShift()

/**
 * List keys, read raw from both key phases: the Shift double-tap gesture needs the keyUp, while the
 * regular list shortcuts fire on keyDown. Returns true when handled; keyUp and unbound keys return false.
 * Stands aside while Settings records a combination so recording never trips a list action.
 */
fun handleListKey(vm: MainViewModel?, e: KeyEvent): Boolean {
    // Returns before the Shift gesture is updated, so taps made while recording never count toward
    // a double-Shift.
    if (vm == null || ShortcutBridge.recording) return false
    // Runs ahead of the keyDown filter because the gesture completes on keyUp. It also sees every
    // other keyDown.
    if (vm.doubleShift(e)) return true
    if (e.type != KeyEventType.KeyDown) return false
    val action = e.toChord()?.let { ShortcutBridge.map.action(it, list = true) } ?: return false
    // Back closes a single-pane reader before the list-focus check, so it works even when the list
    // column is not focused.
    if (action == ShortcutAction.Back && vm.readerReplacesList()) { vm.closeThread(); return true }
    // With the list unfocused or a composer or tool in front, list keys pass on to other handlers.
    if (!vm.listActive()) return false
    return vm.listShortcut(action, e.isShiftPressed)
}

/** Double-Shift gesture: a keyUp that completes a double-tap toggles the mark of the open thread. */
private fun MainViewModel.doubleShift(e: KeyEvent): Boolean {
    val isShift = e.key == Key.ShiftLeft || e.key == Key.ShiftRight
    when {
        // Every non-Shift keyDown is reported to the gesture state. Non-Shift keyUps are ignored.
        !isShift -> if (e.type == KeyEventType.KeyDown) shiftTaps.otherKey()
        e.type == KeyEventType.KeyDown -> shiftTaps.shiftDown()
        // shiftUp() is evaluated before listActive(), so the gesture state advances even when the
        // toggle is then skipped.
        e.type == KeyEventType.KeyUp && shiftTaps.shiftUp() && listActive() -> {
            lists.toggleMark(reader.value.threadId)
            return true
        }
    }
    return false
}

/**
 * The list actions (single + multi). Returns whether the key was consumed; returns false for
 * actions it does not handle. Deletes operate on [targetIds].
 */
private fun MainViewModel.listShortcut(action: ShortcutAction, shift: Boolean): Boolean = when (action) {
    ShortcutAction.Delete -> { // Shift forces permanent
        actions.delete(targetIds(), shift)
        true
    }
    ShortcutAction.DeletePermanently -> { // always permanent
        actions.delete(targetIds(), permanent = true)
        true
    }
    ShortcutAction.ToggleMark -> { // multi-select mark of the open thread
        lists.toggleMark(reader.value.threadId)
        true
    }
    ShortcutAction.NextThread -> { moveInList(dir = 1, extend = false); true }
    ShortcutAction.PreviousThread -> { moveInList(dir = -1, extend = false); true }
    ShortcutAction.ExtendDown -> { moveInList(dir = 1, extend = true); true }
    ShortcutAction.ExtendUp -> { moveInList(dir = -1, extend = true); true }
    ShortcutAction.SelectAll -> { lists.selectAll(); true }
    // Consumed only when clearSelection reports true. Otherwise Back passes on.
    ShortcutAction.Back -> clearSelection()
    else -> labelKeys.indexOf(action).takeIf { it >= 0 }?.let { labelUi.toggleNth(it + 1) } ?: false
}

/**
 * Move from the open thread by [dir] rows in the list and open the thread landed on, if any.
 * [extend] grows the multi-select as the open thread moves.
 */
private fun MainViewModel.moveInList(dir: Int, extend: Boolean) {
    val threadId = reader.value.threadId
    // A null result from move leaves the open thread unchanged.
    lists.move(threadId, dir, extend)?.let { openThread(it) }
}

/**
 * Run one bound action. Returns whether it was handled; actions not listed here are tried by the
 * find, font, composer and column handlers in turn.
 */
fun runShortcut(vm: MainViewModel, action: ShortcutAction): Boolean = when (action) {
    // Navigation + global.
    ShortcutAction.NextTab -> { vm.cycleTab(+1); true }
    ShortcutAction.PreviousTab -> { vm.cycleTab(-1); true }
    // Consumed only when closeActiveTab reports true.
    ShortcutAction.CloseTab -> vm.closeActiveTab()
    ShortcutAction.ToggleSidePanel -> { vm.toggleRightPanel(); true }
    ShortcutAction.ToggleFolderColumn -> { vm.app.device.toggleFolderColumn(); true }
    ShortcutAction.Refresh -> { vm.refresh(); true }
    ShortcutAction.MaximizeSidePanel -> { vm.toggleRightPanelSize(); true }
    ShortcutAction.Quit -> { vm.requestQuit(); true }

    // Opening a composer.
    ShortcutAction.NewMessage -> { vm.newMessage(); true }
    ShortcutAction.Reply -> { vm.reply(ComposeMode.Reply); true }
    ShortcutAction.ReplyAll -> { vm.reply(ComposeMode.ReplyAll); true }

    else -> vm.otherShortcut(action)
}

/**
 * Short-circuits: the first handler that returns true wins, so an action claimed earlier never
 * reaches a later one.
 */
private fun MainViewModel.otherShortcut(action: ShortcutAction): Boolean =
    findShortcut(action) || fontShortcut(action) || composerShortcut(action) || columnShortcut(this, action)

private fun MainViewModel.findShortcut(action: ShortcutAction): Boolean = when (action) {
    ShortcutAction.Search -> { screen.request(UiRequest.FocusSearch); true }
    ShortcutAction.Help -> { openTool(ToolKind.Help); true }
    ShortcutAction.ToggleTheme -> { app.device.toggleTheme(); true }
    ShortcutAction.FindInMessage -> run {
        // Consumed only on the main tab with a message detail loaded. Otherwise it falls through
        // to the remaining handlers.
        if (onMainTab() && reader.value.detail != null) { screen.request(UiRequest.FindInMessage); true } else false
    }
    else -> false
}

private fun MainViewModel.fontShortcut(action: ShortcutAction): Boolean = when (action) {
    ShortcutAction.FontBigger -> { screen.stepFont(+1); true }
    ShortcutAction.FontSmaller -> { screen.stepFont(-1); true }
    ShortcutAction.FontReset -> { screen.resetFont(); true }
    else -> false
}

/** Composer commands — only while a composer is open. */
private fun MainViewModel.composerShortcut(action: ShortcutAction): Boolean {
    // With no composer open, these actions return false and go on to the column handler.
    val open = composer.value ?: return false
    return when (action) {
        ShortcutAction.Templates -> { open.openTemplateSearch(true); true }
        ShortcutAction.InsertSignature -> { open.insertSignature(); true }
        ShortcutAction.Send -> { open.send(); true }
        else -> false
    }
}

/** True when the list keys apply now: on the main tab with the list column focused. */
private fun MainViewModel.listActive(): Boolean =
    onMainTab() && screen.fontFocus.value == FontArea.List

/** No composer or tool tab in front of the main tab. */
private fun MainViewModel.onMainTab(): Boolean =
    composer.value == null && tools.active.value == null

/** A reader that replaces the list — so back should close it and return to the list. */
private fun MainViewModel.readerReplacesList(): Boolean =
    screen.singlePane.value && composer.value == null && reader.value.threadId != null
