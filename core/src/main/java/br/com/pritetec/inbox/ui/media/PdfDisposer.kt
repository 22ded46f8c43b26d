package br.com.pritetec.inbox.ui.media

import androidx.compose.runtime.DisposableEffectResult

/** Closes the PDF at [path] when the effect leaves the composition. */
internal class PdfDisposer(private val viewer: MediaViewer, private val path: String) :
    DisposableEffectResult {
    /**
     * Runs when the effect leaves the composition or its keys change, and closes only this path.
     */
    override fun dispose() = viewer.close(path)
}
