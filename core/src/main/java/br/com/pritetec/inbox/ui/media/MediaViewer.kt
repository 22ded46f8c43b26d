package br.com.pritetec.inbox.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Abertura de anexos de mídia: imagens e PDF são desenhados pela própria interface; vídeo/áudio
 * tocam num player embutido.
 */
interface MediaViewer {
    /** Decodifica a imagem como veio. Null se não for um formato decodificável. */
    fun image(path: String): ImageBitmap?

    /** Quantidade de páginas do PDF. */
    fun pdfPageCount(path: String): Int

    /** Renderiza a página [index] (0-based) larga [widthPx] pixels. */
    fun pdfPage(path: String, index: Int, widthPx: Int): ImageBitmap?

    /** Libera a sessão aberta desse arquivo. */
    fun close(path: String) {}

    /**
     * Reprodutor de vídeo/áudio do arquivo em [path], preenchendo [modifier].
     */
    @Composable
    fun FilePlayer(path: String, modifier: Modifier)

    /**
     * Toca um vídeo online num reprodutor embutido. [embedUrl] aponta para uma página tocável.
     * Verdadeiro se tocou aqui; falso se não há reprodutor embutido. Padrão: falso.
     */
    fun playWebVideo(embedUrl: String, title: String): Boolean = false
}
