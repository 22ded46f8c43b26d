/*
 * Shows the file currently in the attachments viewing state inside a viewer window, and picks the
 * content by media kind: images go to a gallery, PDFs to a page-by-page renderer, and every other
 * kind to the platform's file player. The top composable draws nothing unless the state is a file
 * and the platform supplies a media viewer. It then lays a header bar over the content area. The
 * focused surface previews key presses, so the arrow keys step through the gallery and Escape
 * closes it. For a PDF, the page count is worked out off the main thread first, and then each page
 * is rendered lazily at a pixel width taken from the space available.
 */
package br.com.pritetec.inbox.ui.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.html.MediaKind
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.main.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Seletor dos testes da galeria: o contador "N de M" e o próprio viewer. */
const val VIEWER_TAG = "media-viewer"
const val GALLERY_COUNT_TAG = "gallery-count"

/** PDFs página por página: ocupam a largura útil, nunca mais que isto. */
private val PDF_MAX_WIDTH = 1000.dp

/** Proporção A4 do espaço reservado até a página ser renderizada. */
private const val A4_RATIO = 0.707f

/**
 * Visualizador interno do arquivo em exibição.
 */
@Composable
fun MediaViewerDialog(vm: MainViewModel) {
    val viewing by vm.attachments.viewing.collectAsState()
    // Returning early emits nothing, so the whole viewer disappears as soon as the state stops
    // being a file.
    val file = viewing as? Viewing.File ?: return
    val viewer = vm.platform.mediaViewer ?: return
    // Foco próprio para os atalhos de teclado do viewer.
    val focus = remember { FocusRequester() }
    // The window's close, the "Fechar" button and Escape all go through the same closeViewer call.
    ViewerWindow(title = file.title, onClose = vm.attachments::closeViewer) {
        // Ao abrir, leva o foco para o viewer (as setas trocam o arquivo,
        // Escape fecha).
        requestFocusOnLaunch(focus)
        // The surface gets the key events only because it holds focus through focusRequester and
        // focusable. The preview handler runs before the children see the event, so arrows and
        // Escape are taken here first.
        Surface(
            modifier = Modifier.fillMaxSize()
                .testTag(VIEWER_TAG)
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent { e -> viewerKey(e, vm) },
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.fillMaxSize()) {
                ViewerBar(vm, file)
                HorizontalDivider()
                // weight(1f) gives the content all the height left below the bar and the divider.
                Box(
                    Modifier.weight(1f).fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLow),
                    contentAlignment = Alignment.TopStart,
                ) {
                    FileContent(viewer, file, vm.attachments::step)
                }
            }
        }
    }
}

@Composable
private fun ViewerBar(vm: MainViewModel, v: Viewing.File) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FaIcon(FaGlyph.Paperclip, null, color = MaterialTheme.colorScheme.primary)
        Text(v.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The counter shows only for galleries of two or more. index is zero-based, so index 2 of
        // 5 reads "3 de 5".
        if (v.gallery.size > 1) {
            Text(
                "${v.index + 1} de ${v.gallery.size}",
                Modifier.testTag(GALLERY_COUNT_TAG),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // This is the button the PDF failure message sends the user to.
        OutlinedButton(onClick = { vm.attachments.requestOpen(v.attachment) }) { Text("Abrir externo") }
        OutlinedButton(onClick = { vm.attachments.save(v.attachment) }) { Text("Salvar como…") }
        TextButton(onClick = vm.attachments::closeViewer) { Text("Fechar") }
    }
}

/**
 * Atalhos do viewer: ← / → trocam entre os anexos da galeria (em qualquer
 * tipo de arquivo, não só imagens), Escape fecha o visualizador.
 */
internal fun viewerKey(e: KeyEvent, vm: MainViewModel): Boolean {
    // Only KeyDown is handled, so one press triggers one step rather than one for the press and
    // one for the release.
    if (e.type != KeyEventType.KeyDown) return false
    return when (e.key) {
        // What happens past either end of the gallery is left to step, not decided here. Returning
        // true consumes the key.
        Key.DirectionLeft -> { vm.attachments.step(-1); true }
        Key.DirectionRight -> { vm.attachments.step(1); true }
        Key.Escape -> { vm.attachments.closeViewer(); true }
        else -> false
    }
}

@Composable
private fun FileContent(viewer: MediaViewer, v: Viewing.File, onStep: (Int) -> Unit) {
    // The else branch covers every kind other than Image and Pdf.
    when (v.kind) {
        MediaKind.Image -> GalleryImage(viewer, v, onStep)
        MediaKind.Pdf -> PdfContent(viewer, v.path)
        else -> viewer.FilePlayer(v.path, Modifier.fillMaxSize())
    }
}

/** Conta as páginas fora da thread principal e pinta a rolagem contínua. */
@Composable
private fun PdfContent(viewer: MediaViewer, path: String) {
    // Wrapping the state in key(path) drops the old count when the file changes, so a new PDF
    // starts again from -1 instead of showing the previous page total. The produceState key
    // restarts the counting coroutine.
    val pages by key(path) {
        produceState(-1, path) {
            value = withContext(Dispatchers.Default) { countPdfPages(viewer, path) }
        }
    }
    // Solta o documento ao trocar de arquivo ou fechar o viewer.
    DisposableEffect(path) { PdfDisposer(viewer, path) }
    when {
        // -1 is the initial value and stays until the count arrives.
        pages < 0 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            InfoText("Abrindo o PDF…")
        }
        // A count of zero shows a fallback message in place of an empty list.
        pages == 0 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            InfoText("Não deu para abrir este PDF aqui. Use \"Abrir externo\".")
        }
        else -> BoxWithConstraints(Modifier.fillMaxSize()) {
            // Página na largura máxima do viewer, menos respiro dos lados.
            // Em janela larga, fica limitada a PDF_MAX_WIDTH e centralizada.
            val width = minOf(maxWidth - 32.dp, PDF_MAX_WIDTH)
            // Example: maxWidth of 800dp gives 768dp, which is 1536px at density 2. A 1400dp
            // window gives 1368dp, capped to 1000dp.
            val widthPx = with(LocalDensity.current) { width.roundToPx() }
            LazyColumn(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                // One item per index from 0 to pages-1. The lazy list composes, and so loads, only
                // the pages that scroll into view.
                items(pages) { index -> PdfPage(viewer, path, index, widthPx, Modifier.widthIn(max = width).padding(vertical = 8.dp)) }
            }
        }
    }
}

/** Uma página renderizada; enquanto ela carrega, um espaço A4 com aviso. */
@Composable
private fun PdfPage(viewer: MediaViewer, path: String, index: Int, widthPx: Int, modifier: Modifier) {
    // Keyed on widthPx as well as path and index, so resizing the window renders the page again at
    // the new width. It stays null until loading ends.
    val bitmap by produceState<ImageBitmap?>(null, path, index, widthPx) {
        value = withContext(Dispatchers.Default) { loadPdfPage(viewer, path, index, widthPx) }
    }
    Surface(modifier.fillMaxWidth(), shadowElevation = 2.dp) {
        // Copying to a local lets the null check smart-cast, which a delegated property does not
        // allow.
        val b = bitmap
        if (b == null) {
            // The placeholder is page-sized so the list keeps a sensible height before the bitmaps
            // arrive. For example, 768dp wide / 0.707 gives about 1086dp tall.
            Box(Modifier.fillMaxWidth().aspectRatio(A4_RATIO), contentAlignment = Alignment.Center) {
                InfoText("Página ${index + 1}…")
            }
        } else {
            // FillWidth scales the bitmap to the column width and lets the height follow the
            // bitmap's own proportion.
            Image(b, contentDescription = "Página ${index + 1}", modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth)
        }
    }
}
