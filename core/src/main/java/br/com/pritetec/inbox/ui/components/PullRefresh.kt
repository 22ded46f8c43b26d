/*
 * Wraps Material 3's experimental PullToRefreshBox with the same arguments, so the opt-in
 * annotation stays inside this wrapper.
 */
package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Puxar o conteúdo para baixo chama [onRefresh]; o indicador gira enquanto [refreshing]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The indicator keeps spinning until the caller sets refreshing back to false. onRefresh only
    // starts the work.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier, content = content)
}
