/*
 * Sorts an attachment into one of seven kinds, each with a badge label and a CSS class. of() first
 * takes the lowercased text after the last dot of the file name and looks it up in the extension
 * table. Only when no set holds it does the MIME type decide, and anything left unmatched becomes
 * Other.
 */
package br.com.pritetec.inbox.html

/**
 * Classifica um anexo em visualizável (imagem/PDF/vídeo/áudio) ou
 * meramente baixável. A extensão manda; o mime é o fallback.
 */
enum class MediaKind(val badge: String, val cssClass: String) {
    Image("IMG", "wes-k-img"),
    Pdf("PDF", "wes-k-pdf"),
    Video("VÍDEO", "wes-k-vid"),
    Audio("ÁUDIO", "wes-k-aud"),
    Document("DOC", "wes-k-doc"),
    Archive("ZIP", "wes-k-zip"),
    Other("ARQ", "wes-k-arq");

    /** Imagem, PDF, vídeo ou áudio. */
    val viewable: Boolean
        get() = this == Image || this == Pdf || this == Video || this == Audio

    companion object {
        /**
         * Document and Archive come only from this table, because the MIME fallback never returns
         * them.
         */
        private val BY_EXTENSION: Map<MediaKind, Set<String>> = mapOf(
            Image to setOf("png", "jpg", "jpeg", "gif", "webp", "bmp"),
            Pdf to setOf("pdf"),
            Video to setOf("mp4", "m4v", "mov"),
            Audio to setOf("mp3", "m4a", "aac", "wav"),
            Document to setOf(
                "doc", "docx", "odt", "rtf", "txt", "xls", "xlsx",
                "ods", "csv", "ppt", "pptx", "odp",
            ),
            Archive to setOf("zip", "rar", "7z", "tar", "gz"),
        )

        fun of(filename: String?, mime: String?): MediaKind {
            // A name with no dot gives an empty extension, so "README" goes straight to the MIME
            // check.
            val ext = filename.orEmpty().substringAfterLast('.', "").lowercase()
            BY_EXTENSION.entries.firstOrNull { ext in it.value }?.let { return it.key }
            val m = mime.orEmpty().lowercase()
            return when {
                m == "application/pdf" -> Pdf
                // "image/svg+xml" is excluded here, so an SVG with no known extension becomes
                // Other.
                m.startsWith("image/") && m != "image/svg+xml" -> Image
                m.startsWith("video/") -> Video
                m.startsWith("audio/") -> Audio
                else -> Other
            }
        }
    }
}
