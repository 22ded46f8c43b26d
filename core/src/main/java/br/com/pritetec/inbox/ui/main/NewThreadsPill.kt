package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import kotlinx.coroutines.launch

const val NEW_THREADS_TAG = "novas-conversas"

/**
 * Threads that entered the list above the previous top, or null when [before]
 * is empty or none of its ids survives in [after].
 */
fun threadsNewAtTop(before: List<Long>, after: List<Long>): List<Long>? {
    val oldIds = before.toSet()
    // Need a surviving old row to compare against.
    if (before.isEmpty() || after.none { it in oldIds }) return null
    val oldTop = before.first()
    // Example: before [5,4,3] and after [7,6,5,4] give [7,6]. If the old top 5 is gone, as in
    // [7,6,4,3], rows are taken up to the first surviving old id, which also gives [7,6].
    return if (oldTop in after) after.takeWhile { it != oldTop }
    else after.takeWhile { it !in oldIds }
}

/**
 * The threads new at the top (see [threadsNewAtTop]) whose `at` is strictly
 * newer than [newest], or null when [threadsNewAtTop] gives null.
 */
fun newerAtTop(
    before: List<Long>,
    after: List<ThreadStamp>,
    newest: String?,
): List<Long>? {
    val added = threadsNewAtTop(before, after.map { it.id }) ?: return null
    // If an id appears twice, its last stamp wins.
    val at = after.associate { it.id to it.at }
    // Missing stamps and a missing floor both compare as "".
    return added.filter { (at[it] ?: "") > (newest ?: "") }
}

@Composable
fun rememberNewThreadsAbove(
    items: List<ThreadStamp>,
    listKey: Any?,
    state: LazyListState,
): NewThreadsAbove {
    val tracker = remember { NewThreadsAbove() }
    // This reruns whenever the rows or the list identity change, so the tracker compares each new
    // snapshot.
    LaunchedEffect(items, listKey) { tracker.onItems(items, listKey, state) }
    // Reaching the top of the list counts as having seen the new threads.
    LaunchedEffect(state) {
        snapshotFlow { state.firstVisibleItemIndex }.collect { if (it == 0) tracker.seen() }
    }
    return tracker
}

@Composable
fun BoxScope.NewThreadsPill(tracker: NewThreadsAbove, state: LazyListState) {
    val scope = rememberCoroutineScope()
    val count = tracker.ids.size
    if (count == 0) return
    // Clicking clears the count before the scroll starts, so the pill hides right away instead of
    // waiting for the scroll to reach the top.
    FilledTonalButton(
        onClick = {
            tracker.seen()
            scope.launch { state.animateScrollToItem(0) }
        },
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 8.dp)
            .testTag(NEW_THREADS_TAG),
    ) {
        FaIcon(FaGlyph.ArrowUp, null)
        Text(if (count == 1) "  1 conversa nova" else "  $count conversas novas")
    }
}
