package br.com.pritetec.inbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** App wide count of open modal dialogs, each counted while its [Track] is composed. */
object OpenModals {
    var count by mutableIntStateOf(0)
        private set
    val any get() = count > 0

    @Composable
    fun Track() {
        // The Unit key counts the modal once on entry and once on leave, so recompositions never
        // count it twice.
        DisposableEffect(Unit) {
            count++
            onDispose { count-- }
        }
    }
}
