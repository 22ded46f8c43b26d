package br.com.pritetec.inbox.ui.settings

import br.com.pritetec.inbox.shortcuts.KeyChord
import br.com.pritetec.inbox.shortcuts.ShortcutAction

/** Differentiates an invalid chord from one already in use. */
sealed interface RecordProblem {
    data class Invalid(val message: String) : RecordProblem
    /**
     * Names the chord and the action that already holds it.
     */
    data class Conflict(val chord: KeyChord, val owner: ShortcutAction) : RecordProblem
}
