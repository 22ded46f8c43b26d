/*
 * Runs block, then adds one to reloadCount; if block throws, the count stays unchanged.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

private suspend inline fun runAndIncrementReloadCount(
    crossinline block: suspend () -> Unit,
    reloadCount: MutableIntState,
) {
    block()
    var count by reloadCount
    count += 1
}
