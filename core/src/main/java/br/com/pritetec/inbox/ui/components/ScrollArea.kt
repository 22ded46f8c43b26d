package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Distancia, em pixels, de uma seta de cima/baixo. */
private const val ARROW_STEP = 56f

/** Fracao do viewport percorrida em Page Up/Down. */
private const val PAGE_FRACTION = 0.9f

/** Folga entre o conteudo e a barra. */
private val SCROLLBAR_GAP = 12.dp

/**
 * Area rolavel com barra e teclas proprias por trás do [ScrollState]
 * compartilhado:
 *
 *  - setas de cima/baixo e Page Up / Page Down rolam com animacao,
 *    usando o tamanho do viewport;
 *  - Home/End (teclas *Move*) vao ao topo/fim. As teclas so valem
 *    DEPOIS de um clique no conteudo, que da foco ao container;
 *  - a barra vertical fica encostada a borda do root: esta fora do padding.
 */
@Composable
fun ScrollArea(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    state: ScrollState = rememberScrollState(),
    maxContentWidth: Dp = Dp.Unspecified,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }

    Box(modifier) {
        Column(
            Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                .onFocusChanged { focused = it.isFocused }
                .onKeyEvent { e -> focused && scrollByKey(e, state, scope) }
                .focusable()
                // Clicar no conteudo da foco ao container. O clique nao e
                // consumido, segue pros links e botoes embutidos.
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        // This loop lasts as long as the node; the Unit key means it never
                        // restarts on recomposition.
                        while (true) {
                            // The Initial pass sees the press before the children do, and nothing
                            // consumes it, so links and buttons still get the click.
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            if (event.type == PointerEventType.Press) focus.requestFocus()
                        }
                    }
                }
                .verticalScroll(state)
                .padding(contentPadding)
                // Reserva a faixa da barra, senao ela cobre o fim do conteudo.
                .padding(end = SCROLLBAR_GAP),
        ) {
            // O teto de largura fica dentro do scroll, aplicado so ao conteudo.
            Column(
                Modifier.widthIn(max = maxContentWidth),
                verticalArrangement = verticalArrangement,
                content = content,
            )
        }

        // Fora da coluna rolavel, encostada a borda direita do box.
        VerticalScrollbarFor(state, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/**
 * Traduz a tecla num deslocamento a partir da posicao atual; devolver true
 * consome o evento.
 */
private fun scrollByKey(
    e: KeyEvent,
    state: ScrollState,
    scope: kotlinx.coroutines.CoroutineScope,
): Boolean {
    if (e.type != KeyEventType.KeyDown) return false

    // For an 800 px viewport a page is 720 px, so 80 px of the old view stays visible.
    val page = state.viewportSize * PAGE_FRACTION
    val dy = when (e.key) {
        // The step is in raw pixels, not dp, so it does not scale with screen density.
        Key.DirectionDown -> ARROW_STEP
        Key.DirectionUp -> -ARROW_STEP
        Key.PageDown -> page
        Key.PageUp -> -page
        // Scrolling back by the current offset lands at 0. With value 300, the offset is -300.
        Key.MoveHome -> -state.value.toFloat()
        // With value 300 and maxValue 1000, this scrolls 700 to reach the end.
        Key.MoveEnd -> (state.maxValue - state.value).toFloat()
        else -> return false
    }

    // The offset is computed from the position when the key is pressed. The animation runs in the
    // composition's scope and stops when ScrollArea leaves the screen.
    scope.launch { state.animateScrollBy(dy) }
    return true
}
