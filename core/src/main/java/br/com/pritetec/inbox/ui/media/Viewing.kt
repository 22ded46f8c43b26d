package br.com.pritetec.inbox.ui.media

import br.com.pritetec.inbox.api.AttachmentInfo
import br.com.pritetec.inbox.html.MediaKind

/** A file opened for viewing. */
sealed interface Viewing {
    val title: String

    /** An attachment stored at [path], either opened by itself or as part of a gallery. */
    data class File(
        val attachment: AttachmentInfo,
        val path: String,
        val kind: MediaKind,
        /** The attachments to page through; just this one by default. */
        val gallery: List<AttachmentInfo> = listOf(attachment)
    ) : Viewing {
        /**
         * The title names the opened file, not the gallery. In index, an id missing from gallery
         * gives -1, clamped to 0, so the first item counts as current.
         */
        override val title: String get() = attachment.filename
        /** This file's position within [gallery]. */
        val index: Int get() = gallery.indexOfFirst { it.id == attachment.id }.coerceAtLeast(0)
    }
}
