package br.com.pritetec.inbox.ui.media

import androidx.compose.ui.graphics.ImageBitmap

/** One PDF page as a bitmap rendered for [targetWidth]. */
internal fun loadPdfPage(viewer: MediaViewer, path: String, page: Int, targetWidth: Int): ImageBitmap? =
    viewer.pdfPage(path, page, targetWidth)
