/*
 * Implements MediaViewer on desktop, decoding still images with ImageIO and rendering PDF pages
 * with PDFBox. Each PDF is loaded once per path into a shared cache, then rendered page by page.
 * Failures come back as null or a page count of zero instead of exceptions. A cached document
 * stays open until close is called for its path.
 */
package br.com.pritetec.inbox.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer

/** Desktop viewer: ImageIO for still images, PDFBox for PDFs. */
class DesktopMediaViewer : MediaViewer {

    /**
     * Keyed by file path; the concurrent map lets calls from different threads share a loaded
     * document.
     */
    private val documents = ConcurrentHashMap<String, PDDocument>()

    override fun image(path: String): ImageBitmap? =
        runCatching { ImageIO.read(File(path))?.toComposeImageBitmap() }.getOrNull()

    override fun pdfPageCount(path: String): Int =
        runCatching { document(path).numberOfPages }.getOrDefault(0)

    override fun pdfPage(path: String, index: Int, widthPx: Int): ImageBitmap? =
        runCatching {
            val doc = document(path)
            // Locks the document itself, so concurrent renders of the same file run one at a time.
            synchronized(doc) {
                // Render at a scale that fills the requested width to the page's own aspect.
                val pageWidthPt = doc.getPage(index).mediaBox.width
                // The scale is pixels per point. A 595-point-wide page at 1200 px gives about
                // 2.02. At 100 px it would be 0.17, which is raised to 0.3.
                val scale = (widthPx / pageWidthPt).coerceIn(MIN_SCALE, MAX_SCALE)
                PDFRenderer(doc).renderImage(index, scale).toComposeImageBitmap()
            }
        }.getOrNull()

    override fun close(path: String) {
        // Closing an unknown path does nothing, and errors from close are ignored.
        documents.remove(path)?.let { runCatching { it.close() } }
    }

    /**
     * A failed load caches nothing, and the error surfaces in the caller's runCatching.
     */
    private fun document(path: String): PDDocument =
        documents.getOrPut(path) { Loader.loadPDF(File(path)) }

    @Composable
    override fun FilePlayer(path: String, modifier: Modifier) =
        FilePlayerView(path, modifier)

    override fun playWebVideo(embedUrl: String, title: String): Boolean =
        AppWindowPlayer.open(embedUrl, title)

    private companion object {
        const val MIN_SCALE = 0.3f
        const val MAX_SCALE = 4f
    }
}
