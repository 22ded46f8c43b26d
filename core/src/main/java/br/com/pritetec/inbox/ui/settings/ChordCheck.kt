/*
 * Two-case result: Ok carries a ShortcutMap, Problem carries a RecordProblem.
 */
package br.com.pritetec.inbox.ui.settings

import br.com.pritetec.inbox.shortcuts.ShortcutMap

sealed interface ChordCheck {
    data class Ok(val map: ShortcutMap) : ChordCheck
    data class Problem(val problem: RecordProblem) : ChordCheck
}
