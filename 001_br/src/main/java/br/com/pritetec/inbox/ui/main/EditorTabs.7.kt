package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.data.FontArea
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.composer.ComposerPane
import br.com.pritetec.inbox.ui.composer.ComposerViewModel
import br.com.pritetec.inbox.ui.theme.paneBackground

/** Bolinha colorida de status. */
@Composable
private fun StatusDotBox(color: Color) {
    // Padding comes before size, so the gap sits outside the 7dp dot, and clip comes before
    // background so the fill is round.
    Box(Modifier.padding(start = 6.dp).size(7.dp).clip(CircleShape).background(color))
}

/** Rotulo do menu "N abas" (overflow). */
@Composable
private fun RowScope.OverflowLabel(compact: Boolean, count: Int) {
    FaIcon(FaGlyph.ChevronDown, null, Modifier.padding(end = 6.dp))
    // Singular "aba" only for exactly 1, so 0 reads "0 abas"; compact mode shows the bare number.
    Text(
        if (compact) "$count" else "$count ${if (count == 1) "aba" else "abas"}",
        style = MaterialTheme.typography.labelLarge,
    )
}

/** Lista completa de abas no menu de overflow; fecha o menu ao escolher. */
@Composable
private fun ColumnScope.OverflowMenuContent(vm: MainViewModel, menu: MutableState<Boolean>) {
    // The remembered lambda keeps one callback instance across recompositions; choosing a tab sets
    // the menu state to false, closing it.
    TabList(vm, remember { { menu.value = false } })
}

/** Compositor em largura maxima. */
@Composable
private fun ComposerPanel(c: ComposerViewModel, openPanel: () -> Unit, phone: State<Boolean>) {
    // Keyed on clientUuid, so a different draft gets a fresh ComposerPane instead of inheriting
    // the previous draft's composition state.
    key(c.state.value.clientUuid) {
        ComposerPane(c, Modifier.fillMaxSize(), !phone.value, openPanel)
    }
}

/** Painel de apoio dentro do painel lateral redimensionavel. */
@Composable
private fun BoxScope.ResizableSupportPanel(vm: MainViewModel, c: ComposerViewModel) {
    AreaBox(
        vm,
        FontArea.Side,
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.paneBackground),
    ) {
        ComposeSupportPanel(vm, c)
    }
}

/** Painel de apoio com acao que fecha o painel. */
@Composable
private fun SupportPanel(vm: MainViewModel, c: ComposerViewModel) {
    // Keyed on vm, so the close callback is rebuilt only when the view model changes.
    ComposeSupportPanel(vm, c, remember(vm) { { vm.screen.setPanelOpen(false) } })
}
