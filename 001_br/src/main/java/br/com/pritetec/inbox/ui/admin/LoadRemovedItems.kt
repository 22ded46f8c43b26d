package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

private suspend inline fun <T> loadRemovedItems(
    noinline load: suspend () -> List<T>,
    items: MutableState<List<T>>,
) {
    var value by items
    // Written once, after load returns; if load throws, the state is unchanged.
    value = load()
}
