package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.theme.onSelectedRow
import br.com.pritetec.inbox.ui.theme.selectedRow

/** Espessura do retângulo de foco do cursor. */
private val CURSOR_RING = 1.5.dp

/** Opacidade da borda quando desabilitada. */
private const val DISABLED_ALPHA = 0.38f

/** Marcador de teste do card de uma thread. */
fun threadCardTag(id: Long): String = "thread-card-$id"

/**
 * Clique num card: o [onClick] recebe a [ClickKind] conforme os modificadores de
 * teclado no toque (Shift → Range, Ctrl/Meta → Toggle, senão Plain). Com [touch],
 * o toque longo vibra e envia Check.
 */
@Composable
fun Modifier.cardClicks(touch: Boolean = false, onClick: (ClickKind) -> Unit): Modifier {
    val haptic = LocalHapticFeedback.current
    // O passe Initial lê os modificadores no press; o clique consome o valor e
    // volta a Plain.
    val pressed = remember { arrayOf(ClickKind.Plain) }
    return this
        .pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees the press before combinedClickable does, so the kind
                    // is set before the click fires. The event is not consumed, so the click still
                    // happens.
                    val e = awaitPointerEvent(PointerEventPass.Initial)
                    if (e.type == PointerEventType.Press) pressed[0] = when {
                        e.keyboardModifiers.isShiftPressed -> ClickKind.Range
                        // Shift is checked first, so Shift with Ctrl or Meta gives Range.
                        e.keyboardModifiers.isCtrlPressed || e.keyboardModifiers.isMetaPressed -> ClickKind.Toggle
                        else -> ClickKind.Plain
                    }
                }
            }
        }
        // Lambdas lembradas, estáveis entre recomposições.
        .combinedClickable(
            onLongClick = if (touch) remember(haptic, onClick) {
                {
                    // Long press exists only with touch. It always reports Check, whatever
                    // modifiers are held.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onClick(ClickKind.Check)
                }
            } else null,
            onClick = remember(onClick, pressed) {
                { onClick(pressed[0]); pressed[0] = ClickKind.Plain }
            },
        )
}

/**
 * Lado da caixa de seleção: o tamanho da fonte do bodyLarge em dp, que acompanha
 * o fontScale.
 */
@Composable
private fun selectBoxSide(): Dp = with(LocalDensity.current) {
    // The sp to dp conversion includes fontScale, so the box grows with the user's text size.
    MaterialTheme.typography.bodyLarge.fontSize.toDp()
}

/** Largura de uma coluna de caixa de seleção, com o respiro até o texto. */
@Composable
fun selectBoxGap(): Dp = selectBoxSide() + 6.dp

/**
 * Caixa de seleção de um card. Marcada: fundo e borda no acento (onSelectedRow sobre
 * a linha selecionada, senão primary) com o check; desmarcada: fundo transparente e
 * borda outline (acento sobre a linha selecionada). Invisível, só reserva o espaço.
 */
@Composable
fun SelectBox(visible: Boolean, checked: Boolean, onRow: Boolean = false, onToggle: () -> Unit) {
    val side = selectBoxSide()
    // A hidden box still takes its side, so rows line up whether or not selection is shown.
    if (!visible) {
        Box(Modifier.size(side))
        return
    }
    val cs = MaterialTheme.colorScheme
    // On a selected row, primary would not contrast with the row background, so onSelectedRow is
    // used.
    val accent = if (onRow) cs.onSelectedRow else cs.primary
    Box(
        modifier = Modifier
            .size(side)
            .testTag("thread-check")
            .background(
                if (checked) accent else Color.Transparent,
                RoundedCornerShape(3.dp)
            )
            .border(
                1.5.dp,
                if (checked || onRow) accent else cs.outline,
                RoundedCornerShape(3.dp)
            )
            .clickable(role = Role.Checkbox, onClick = onToggle),
        contentAlignment = Alignment.Center
    ) {
        // The tint matches what sits behind the accent fill, so the check stays readable.
        if (checked) FaIcon(FaGlyph.Check, "selecionada",
            tint = if (onRow) cs.selectedRow else cs.onPrimary)
    }
}

/** Contorno de foco do cursor, desenhado atrás do conteúdo quando [show]. */
fun Modifier.cursorRing(show: Boolean, color: Color): Modifier =
    if (!show) this else drawBehind {
        // A stroke is centred on its path. Insetting by half the width keeps the whole line inside
        // the bounds.
        val w = CURSOR_RING.toPx()
        drawRect(
            color, topLeft = Offset(w / 2, w / 2),
            size = Size(size.width - w, size.height - w), style = Stroke(w)
        )
    }

/**
 * Mantém o cursor à vista pelo caminho mínimo: já visível por inteiro, não rola;
 * cortado numa borda, rola só o que falta. Fora da tela, salta até ele; se estava
 * abaixo do último item visível, deixa-o rente à borda de baixo. Não age durante
 * uma rolagem em curso.
 */
@Composable
fun KeepCursorVisible(state: LazyListState, ids: List<Long>, cursor: Long?) {
    // The effect restarts only when the cursor changes. It still reads the current ids, not the
    // list from its first launch.
    val latestIds by rememberUpdatedState(ids)
    LaunchedEffect(cursor) {
        // A null cursor does nothing. An id missing from ids gives -1 and is skipped below.
        val idx = latestIds.indexOf(cursor ?: return@LaunchedEffect)
        // An index past totalItemsCount means the list is not yet laid out with the new ids. A
        // user scroll in progress is never interrupted.
        if (idx < 0 || idx >= state.layoutInfo.totalItemsCount || state.isScrollInProgress) return@LaunchedEffect
        val layout = state.layoutInfo
        val vis = layout.visibleItemsInfo.firstOrNull { it.index == idx }
        val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
        if (vis == null) {
            state.scrollToItem(idx)
            // At or above the last visible index, the cursor was above the viewport. Leaving it at
            // the top is already the minimal jump.
            if (idx <= lastVisible) return@LaunchedEffect
            // Cursor adiante: scrollToItem o pôs no topo; rola de volta para deixá-lo
            // junto à borda de baixo.
            val info = state.layoutInfo
            // This uses the item's offset after the jump, which may be above 0 when the jump was
            // clamped at the list end. With viewportEndOffset 800, offset 0 and size 100, it
            // scrolls back 700 px, so the item's bottom meets the viewport end. If
            // the item is not visible after the jump, nothing more happens.
            val aboveBottomEdge = info.visibleItemsInfo
                .firstOrNull { it.index == idx }
                ?.let { info.viewportEndOffset - it.offset - it.size } ?: return@LaunchedEffect
            state.scrollBy(-aboveBottomEdge.toFloat())
        } else when {
            // Cut at the top: offset -30 with start 0 gives scrollBy(-30), exactly the hidden
            // part.
            vis.offset < layout.viewportStartOffset ->
                state.scrollBy((vis.offset - layout.viewportStartOffset).toFloat())
            // Cut at the bottom: offset 750, size 100, end 800 gives scrollBy(50).
            vis.offset + vis.size > layout.viewportEndOffset ->
                state.scrollBy((vis.offset + vis.size - layout.viewportEndOffset).toFloat())
        }
    }
}

/**
 * Caixa “selecionar tudo” de três estados: marcada (check), indeterminada (traço)
 * ou vazia; com a borda esmaecida quando desabilitada.
 */
@Composable
fun AllSelectBox(
    state: ToggleableState,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onToggle: () -> Unit,
) {
    val side = selectBoxSide()
    val cs = MaterialTheme.colorScheme
    // Indeterminate counts as checked for fill and border. Only the glyph differs.
    val checked = state != ToggleableState.Off
    val border = if (enabled) cs.outline else cs.outline.copy(alpha = DISABLED_ALPHA)
    Box(
        modifier = modifier
            .size(side)
            .background(if (checked) cs.primary else Color.Transparent, RoundedCornerShape(3.dp))
            .border(1.5.dp, if (checked) cs.primary else border, RoundedCornerShape(3.dp))
            .triStateToggleable(
                state = state, enabled = enabled, role = Role.Checkbox, onClick = onToggle
            ),
        contentAlignment = Alignment.Center
    ) {
        when (state) {
            ToggleableState.On -> FaIcon(FaGlyph.Check, null, tint = cs.onPrimary)
            ToggleableState.Indeterminate -> Box(
                Modifier
                    .width(side * 0.55f)
                    .height(2.dp)
                    .background(cs.onPrimary)
            )
            // Off draws nothing inside the box.
            ToggleableState.Off -> Unit
        }
    }
}
