package br.com.pritetec.inbox.ui.settings

import androidx.compose.runtime.DisposableEffectResult

import br.com.pritetec.inbox.shortcuts.ShortcutBridge

/** Stops recording when the screen leaves composition. */
internal class RecordingStopEffect : DisposableEffectResult {
    override fun dispose() {
        // Runs on disposal, so recording never stays on after the screen leaves.
        ShortcutBridge.recording = false
    }
}
