package br.com.pritetec.inbox.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Estado puro de zoom/pan.
 *
 * Invariante de limite: nunca expõe área vazia; no zoom mínimo o
 * deslocamento é sempre (0, 0). No máximo o movimento máximo é
 * (tamanho × (k − 1)). A restrição é uma função de [scale] e [size], chamada a
 * cada evento — sem cálculo incremental que derive.
 */
data class ZoomView(
    val scale: Float = 1f,
    val offset: Offset = Offset.Zero,
) {
    /**
     * Aplica um evento de pinça. [zoom] é o fator multiplicativo; [pan] é o
     * deslocamento do centróide; [centroid] é expresso na mesma coordenada do
     * [offset] (0,0 como canto superior-esquerdo do contêiner, [size] como
     * extensão).
     *
     * O ponto do conteúdo sob o centróide antes do evento fica, depois dele,
     * sob o centróide deslocado por [pan].
     */
    fun pinch(
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        size: Size,
    ): ZoomView {
        val newScale = (scale * zoom).coerceIn(1f, MAX_SCALE)
        // Uses the same 1.01 threshold as zoomed, so a pinch never keeps an offset at a scale that
        // reads as unzoomed.
        if (newScale <= 1.01f) {
            // Voltou ao zoom mínimo: volta ao enquadramento inicial.
            return ZoomView()
        }
        // O ponto do conteúdo sob o centróide.
        val preContent = (centroid - offset) / scale
        // Reposiciona esse ponto sob o centróide deslocado, na nova escala.
        val newOffset = centroid + pan - preContent * newScale
        return ZoomView(newScale, Offset(clampAxis(newOffset.x, size.width, newScale), clampAxis(newOffset.y, size.height, newScale)))
    }

    /**
     * Aplica um deslocamento: só desloca, nunca escala.
     * Sem zoom, o estado não muda.
     */
    fun pan(
        delta: Offset,
        size: Size,
    ): ZoomView {
        if (!zoomed) return this
        val moved = offset + delta
        val clamped =
            Offset(
                clampAxis(moved.x, size.width, scale),
                clampAxis(moved.y, size.height, scale),
            )
        return copy(offset = clamped)
    }

    /**
     * Há deslocamento efetivo do [delta] depois de clampar nos limites? Um eixo
     * travado (já no limite nessa direção) não conta.
     */
    fun canPan(
        delta: Offset,
        size: Size,
    ): Boolean {
        val after = pan(delta, size)
        // The half-pixel margin absorbs float rounding; when unzoomed, pan returns this, so the
        // result is false.
        return (after.offset - offset).getDistance() > 0.5f
    }

    private fun clampAxis(
        v: Float,
        extent: Float,
        s: Float,
    ): Float {
        // Content spans extent × s, so the offset stays in [extent − extent·s, 0]; extent 100 at s
        // 2 allows [−100, 0].
        val min = extent - extent * s
        return v.coerceIn(min, 0f)
    }

    val zoomed: Boolean get() = scale > 1.01f

    companion object {
        const val MAX_SCALE = 5f
    }
}
