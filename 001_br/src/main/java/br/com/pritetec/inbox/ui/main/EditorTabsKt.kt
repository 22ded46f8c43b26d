package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.AppMenu
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.IconAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Tab overflow bar: scroll buttons when the tab row overflows, plus a menu listing all tabs.
@Composable
private fun TabOverflow(
    vm: MainViewModel,
    scroll: ScrollState,
    scope: CoroutineScope,
    count: Int,
    compact: Boolean = false
) {
    // With no tabs there is nothing to scroll or list, so the whole bar is omitted.
    if (count == 0) return
    // Whether the menu is open survives recomposition but stays local to this bar.
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.padding(horizontal = if (compact) 2.dp else 6.dp).padding(bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // maxValue is zero when every tab fits, so the scroll buttons appear only when the row
        // actually overflows. Compact mode never shows them, to save width.
        if (scroll.maxValue > 0 && !compact) {
            IconAction(FaGlyph.ChevronLeft, "Abas anteriores") { scope.launch { scrollTabsBackward(scroll) } }
            IconAction(FaGlyph.ChevronRight, "Mais abas") { scope.launch { scrollTabsForward(scroll) } }
        }
        Box {
            TextButton(onClick = { menu = true }, modifier = Modifier.testTag("tab-list")) {
                // Compact shows just the count and a 12dp chevron instead of the "Abas (n)" label.
                if (compact) {
                    Text(count.toString(), color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.width(1.dp))
                    FaIcon(FaGlyph.ChevronDown, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(12.dp))
                } else {
                    Text("Abas ($count)", color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
                    FaIcon(FaGlyph.ChevronDown, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(13.dp))
                }
            }
            AppMenu(expanded = menu, onDismiss = { menu = false }) {
                // The callback resets menu, so the list can close the menu itself.
                TabsMenuList(vm) { menu = false }
            }
        }
    }
}
