/*
 * Displays one gallery photo with zoom from pinch, drag, double tap, the mouse wheel and an
 * overlay bar, plus arrows that ask the caller to move by one photo. The bitmap is decoded on a
 * background dispatcher through produceState keyed on the photo path. A ZoomState remembered per
 * path is shared by the gestures, the graphicsLayer transform and the zoom bar. The same path is
 * also the pointerInput key, so changing photos restarts the gesture handlers with the new state.
 * Which photo comes next is left to onStep's caller, which receives -1 or +1.
 */
package br.com.pritetec.inbox.ui.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.InfoText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * These tags let UI tests find the arrows, the zoom-in button and the percentage label.
 */
const val GALLERY_PREV_TAG = "gallery-prev"
const val GALLERY_NEXT_TAG = "gallery-next"
const val ZOOM_IN_TAG = "zoom-in"
const val ZOOM_LABEL_TAG = "zoom-label"

/** Maior zoom permitido para a imagem em exibição. */
internal const val MAX_ZOOM = 8f

/** Passo de zoom de cada toque/rolagem nos botões e na roda do mouse. */
private const val ZOOM_STEP = 1.25f

/** Nível de zoom do duplo clique. */
internal const val DOUBLE_TAP_ZOOM = 2.5f

/** Foto da galeria com zoom e, havendo mais de uma, setas para a anterior e a próxima. */
@Composable
fun GalleryImage(viewer: MediaViewer, v: Viewing.File, onStep: (Int) -> Unit) {
    // The state starts as null, which shows the placeholder, and the loader restarts whenever
    // v.path changes; decoding on Dispatchers.Default keeps it off the main thread.
    val image by produceState<ImageBitmap?>(null, v.path) {
        value = withContext(Dispatchers.Default) { viewer.image(v.path) }
    }
    // A new ZoomState is built for each path, so a zoom level never carries over to a different
    // photo.
    val zoom = remember(v.path) { ZoomState() }
    // clipToBounds keeps a scaled or panned image from drawing past the gallery area.
    Box(Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.TopStart) {
        // This local copy allows a smart cast, because a delegated property cannot be smart-cast.
        val bitmap = image
        if (bitmap == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { InfoText("Abrindo a foto…") }
        } else {
            // graphicsLayer scales and translates after layout, so zoom never changes the measured
            // size; a scale of 2 draws the fitted image twice as large.
            Image(
                bitmap = bitmap,
                contentDescription = v.title,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
                    .zoomGestures(zoom, v.path)
                    .graphicsLayer(
                        scaleX = zoom.scale,
                        scaleY = zoom.scale,
                        translationX = zoom.offset.x,
                        translationY = zoom.offset.y,
                    ),
                contentScale = ContentScale.Inside,
            )
        }
        // Arrows appear only when the gallery holds at least two items.
        if (v.gallery.size > 1) {
            StepButton(FaGlyph.ChevronLeft, "Foto anterior", GALLERY_PREV_TAG, Modifier.align(Alignment.CenterStart)) {
                onStep(-1)
            }
            StepButton(FaGlyph.ChevronRight, "Próxima foto", GALLERY_NEXT_TAG, Modifier.align(Alignment.CenterEnd)) {
                onStep(1)
            }
        }
        // The bar is declared last, so it is drawn above the image and the arrows.
        ZoomBar(zoom, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp))
    }
}

/**
 * Gestos de zoom e deslocamento na própria imagem: beliscar aproxima/afasta e
 * arrastar reposiciona; o duplo clique alterna o zoom; e a roda do mouse dá zoom.
 * Trocar de imagem reinicia o zoom pela reconstrução do [ZoomState].
 */
private fun Modifier.zoomGestures(zoom: ZoomState, key: Any): Modifier = this
    .pointerInput(key) {
        // Each transform event first applies the pinch factor and then the pan; the rotation
        // argument is ignored.
        detectTransformGestures { _, pan, gestureZoom, _ ->
            zoom.zoomBy(gestureZoom)
            zoom.pan(pan)
        }
    }
    .pointerInput(key) {
        // The double tap gets its own pointerInput, so tap detection runs independently of the
        // transform detector.
        detectTapGestures(onDoubleTap = { zoom.toggle() })
    }
    .pointerInput(key) {
        // The loop ends only when the key changes or the modifier leaves composition, either of
        // which cancels this coroutine.
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Scroll) {
                    // Only the first change's vertical delta is read; a negative dy (wheel up)
                    // zooms by 1.25 and a positive one by 0.8.
                    val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                    if (dy != 0f) zoom.zoomBy(if (dy < 0) ZOOM_STEP else 1f / ZOOM_STEP)
                    // Scroll changes are consumed so enclosing scrollable containers don't also
                    // react to the wheel.
                    event.changes.forEach { it.consume() }
                }
            }
        }
    }

/** Seta de navegação sobreposta à foto. */
@Composable
private fun StepButton(icon: FaGlyph, label: String, tag: String, modifier: Modifier, onClick: () -> Unit) {
    // The padding keeps the 48 dp button 16 dp from the edge it is aligned to.
    FilledTonalIconButton(
        onClick = onClick,
        modifier = modifier.padding(16.dp).size(48.dp).testTag(tag),
    ) {
        FaIcon(icon, label)
    }
}

/**
 * Controle de zoom sobreposto à foto: menos, porcentagem atual e mais, além de uma
 * ação para voltar a 100 %. Permite o zoom sem o gesto de beliscar.
 */
@Composable
private fun ZoomBar(zoom: ZoomState, modifier: Modifier) {
    // At 92 % opacity the photo shows faintly behind the bar.
    val bg = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.92f)
    Surface(modifier = modifier, shape = CircleShape, color = bg, shadowElevation = 2.dp) {
        Row(
            Modifier.padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Minus is disabled at 1x or below, although gestures can still call zoomBy directly.
            TextButton(
                onClick = { zoom.zoomBy(1f / ZOOM_STEP) },
                enabled = zoom.scale > 1f,
            ) { FaIcon(FaGlyph.Minus, "Diminuir zoom") }
            // The percentage is truncated: a scale of 1.5625 shows as 156%.
            Text(
                "${(zoom.scale * 100).toInt()}%",
                modifier = Modifier.testTag(ZOOM_LABEL_TAG),
                style = MaterialTheme.typography.labelLarge,
            )
            // Plus is disabled once the scale reaches MAX_ZOOM, which shows as 800%.
            TextButton(
                onClick = { zoom.zoomBy(ZOOM_STEP) },
                modifier = Modifier.testTag(ZOOM_IN_TAG),
                enabled = zoom.scale < MAX_ZOOM,
            ) { FaIcon(FaGlyph.Plus, "Aumentar zoom") }
            // Reset sets the scale straight to 1 and is enabled only while zoomed in.
            TextButton(onClick = { zoom.set(1f) }, enabled = zoom.scale > 1f) {
                FaIcon(FaGlyph.RotateLeft, "Restaurar zoom")
            }
        }
    }
}
