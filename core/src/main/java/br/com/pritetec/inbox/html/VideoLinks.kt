package br.com.pritetec.inbox.html

import kotlin.text.Regex

/**
 * Mapeia URLs de vídeo (YouTube/Vimeo) para o endereço do player embutível.
 * YouTube é roteado para o player do domínio nocookie.
 */
object VideoLinks {

    /**
     * A YouTube video ID is exactly 11 characters from [A-Za-z0-9_-]. The watch pattern also finds
     * v= after other query parameters, but not past a '#'.
     */
    private val YOUTUBE = listOf(
        Regex("""^https?://(?:www\.|m\.)?youtube\.com/watch\?(?:[^#]*&)?v=([A-Za-z0-9_-]{11})"""),
        Regex("""^https?://(?:www\.)?youtube\.com/(?:shorts|embed|live)/([A-Za-z0-9_-]{11})"""),
        Regex("""^https?://youtu\.be/([A-Za-z0-9_-]{11})"""),
    )
    /**
     * A Vimeo ID is 5 to 12 digits followed by '/', '?', '#' or the end, so a longer digit run
     * does not match.
     */
    private val VIMEO = Regex("""^https?://(?:www\.)?vimeo\.com/(?:video/)?(\d{5,12})(?:[/?#]|${'$'})""")

    /** URL de embed, ou null se não for um link de vídeo reconhecido. */
    fun embed(url: String): String? {
        // Trimmed because every pattern is anchored with '^'.
        val u = url.trim()
        // YouTube patterns are tried before Vimeo; the first one that matches supplies the ID.
        YOUTUBE.firstNotNullOfOrNull { it.find(u) }?.let {
            return "https://www.youtube-nocookie.com/embed/${it.groupValues[1]}?autoplay=1"
        }
        VIMEO.find(u)?.let {
            return "https://player.vimeo.com/video/${it.groupValues[1]}?autoplay=1"
        }
        return null
    }

    /** True para URLs de páginas de player de vídeo. */
    fun isPlayerHost(url: String): Boolean =
        listOf(
            "https://www.youtube-nocookie.com/",
            "https://www.youtube.com/",
            "https://player.vimeo.com/",
        ).any { url.startsWith(it) }
}
