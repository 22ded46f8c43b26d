package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Tag estável do botão flutuante de reset do zoom (para testes instrumentados). */
const val PINCH_ZOOM_RESET_TAG = "pinch-zoom-reset"

/**
 * Wrapper que adiciona pinch-zoom + pan + botão de reset
 * ao seu conteúdo.
 */
@Composable
fun PinchZoomBox(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val z = remember { ZoomState() }
    val view = z.view
    // Primeira vista nativa com zoom próprio activo, se houver.
    val area = NativeZoom.areas.values.firstOrNull { it.scale > 1.01f }

    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { z.size = Size(it.width.toFloat(), it.height.toFloat()) }
            // Posição do overlay na janela: somada ao `down.position` (coordenadas
            // locais) para o `covers` casar as áreas das vistas nativas
            // (medidas no mesmo referencial).
            .onGloballyPositioned { z.origin = it.positionInWindow() }
            // Gestos de pinch/pan tratados aqui.
            .pointerInput(Unit) { zoomGestures(z) }
    ) {
        // O conteúdo é transformado via graphicsLayer (escala + translação,
        // com origem no canto superior esquerdo).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = view.scale
                    scaleY = view.scale
                    translationX = view.offset.x
                    translationY = view.offset.y
                    // With the origin at top-left, a content point p is drawn at p × scale +
                    // offset.
                    transformOrigin = TransformOrigin(0f, 0f)
                },
        ) {
            content()
        }

        // Indicador + reset — aparece com o zoom global activo ou com alguma
        // vista nativa ampliada. Tocar repõe ambos.
        if (view.zoomed || area != null) {
            // Global zoom takes priority; otherwise the native area's scale is shown, e.g. 1.5
            // becomes 150.
            val pct = ((if (view.zoomed) view.scale else area?.scale ?: 1f) * 100).roundToInt()
            Surface(
                onClick = {
                    z.view = ZoomView()
                    NativeZoom.resetAll()
                },
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.inverseSurface,
                contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                shadowElevation = 4.dp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp)
                    .testTag(PINCH_ZOOM_RESET_TAG),
            ) {
                Text(
                    text = "Zoom $pct% · tocar para voltar",
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * Interacções de zoom no espaço do overlay.
 *
 * Invariante: movimentos de 1 dedo só fazem pan quando já está ampliado. Sem
 * zoom o overlay não consome toques de scroll nem taps simples, que ficam
 * livres para as Views por baixo.
 */
private suspend fun PointerInputScope.zoomGestures(
    z: ZoomState,
) {
    awaitEachGesture {
        // Toque numa área ocupada por uma vista NATIVA sem zoom global activo?
        // Então o gesto inteiro fica para essa vista; o pinch/pan global só
        // actua fora dessas áreas.
        val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // With no global zoom, a touch starting over a native zoom area returns before consuming
        // anything, so that view receives the whole gesture. Window coordinates are the overlay
        // origin plus the local position.
        if (!z.view.zoomed && NativeZoom.covers(z.origin + first.position)) return@awaitEachGesture

        // A new recognizer per gesture, so touch-slop travel is counted from this touch's first
        // event only.
        val panRecognizer = OneFingerPan(viewConfiguration.touchSlop)
        var pinching = false
        while (true) {
            // Initial PASS: vemos os eventos ANTES dos componentes filhos.
            // Consumimos só durante um pinch ou um pan já reconhecido.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val pressed = event.changes.count { it.pressed }

            if (pressed >= 2) {
                pinching = true
                val centroid = event.calculateCentroid(useCurrent = true)
                if (centroid != Offset.Unspecified) {
                    z.view = z.view.pinch(centroid, event.calculatePan(), event.calculateZoom(), z.size)
                }
            } else if (!pinching && pressed == 1 && z.view.zoomed) {
                panRecognizer.step(z, event.calculatePan())
            }

            // Nothing is consumed until a pinch or recognised pan, so taps and unzoomed scrolls
            // reach the children.
            if (pinching || panRecognizer.panning) {
                event.changes.forEach(PointerInputChange::consume)
            }
            // The gesture ends only when every pointer is up. Since pinching is never reset inside
            // the loop, a finger left down after a pinch does not start a pan.
            if (event.changes.none(PointerInputChange::pressed)) break
        }
    }
}
