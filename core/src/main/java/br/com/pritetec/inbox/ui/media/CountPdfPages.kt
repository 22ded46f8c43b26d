package br.com.pritetec.inbox.ui.media

/** Number of pages in a PDF. */
internal fun countPdfPages(viewer: MediaViewer, path: String): Int = viewer.pdfPageCount(path)
