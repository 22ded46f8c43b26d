package br.com.pritetec.inbox.ui.settings

import br.com.pritetec.inbox.shortcuts.KeyChord
import br.com.pritetec.inbox.shortcuts.ShortcutMap

/**
 * Bundles the editing state and callbacks of a shortcut row.
 */
private class RowEdit(
    val recording: Boolean,
    val problem: RecordProblem?,
    val onStart: () -> Unit,
    val onChord: (KeyChord) -> Unit,
    val onSave: (ShortcutMap) -> Unit,
    val onCancel: () -> Unit,
)
