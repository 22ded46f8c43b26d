/*
 * Recipient field key handler: passes the event and current draft to the suggestion list, whose
 * callback gets the picked suggestion or null, and returns the list's answer.
 */
package br.com.pritetec.inbox.ui.composer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

internal class RecipientKeyAction(
    private val list: SuggestionList,
    private val draftState: MutableState<String>,
    private val emit: (List<String>, String) -> Unit,
    private val chips: List<String>,
    private val commit: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val s = draftState.value
        return list.handleKey(e, s) { picked ->
            when {
                picked != null -> emit(chips + picked.recipient(), "")
                // With no pick, Backspace drops the last chip (an empty list stays empty) and
                // clears the draft; any other key commits.
                e.key == Key.Backspace -> emit(chips.dropLast(1), "")
                else -> commit()
            }
        }
    }
}
