package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.AttachmentInfo
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.api.FieldMedia
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.editor.AttachmentPolicy
import br.com.pritetec.inbox.html.ConversationAction
import br.com.pritetec.inbox.html.MediaKind
import br.com.pritetec.inbox.html.VideoLinks
import br.com.pritetec.inbox.platform.copyTextToClipboard
import br.com.pritetec.inbox.ui.PlatformActions
import br.com.pritetec.inbox.ui.media.Viewing
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Attachment downloads, the save/open/view flows, and the viewing model. */
class ReceivedAttachments(
    private val app: AppController,
    internal val platform: PlatformActions,
    private val scope: CoroutineScope,
) {

    private val _downloads = MutableStateFlow<Map<Long, DownloadState>>(emptyMap())
    val downloads = _downloads.asStateFlow()

    /** Executable attachment awaiting "open anyway"; null when not confirming. */
    private val _confirmOpen = MutableStateFlow<AttachmentInfo?>(null)
    val confirmOpen = _confirmOpen.asStateFlow()

    /** Adapter-private ids (id → remote URL) for remote field media. */
    private val remoteUrls = mutableMapOf<Long, String>()

    /** Open in-app viewer; null when none. */
    private val _viewing = MutableStateFlow<Viewing?>(null)
    val viewing = _viewing.asStateFlow()

    // Gallery navigation keeps the viewer visible until the swiped-to file is
    // downloaded, and steps on from that target while its download is in flight.
    private var pending: Viewing.File? = null

    // ─── Public commands ────────────────────────────────────────────────────

    /** User asked to open an attachment external to the app; executables ask first. */
    fun requestOpen(att: AttachmentInfo) {
        // Remote field media skips the executable check and always opens in the browser.
        remoteUrls[att.id]?.let { platform.openUrl(it); return } // Remote field media: the web
        if (AttachmentPolicy.needsConfirmation(att.filename, att.mime)) {
            _confirmOpen.value = att
        } else {
            open(att)
        }
    }

    /** Answers the pending executable confirmation. */
    fun answerOpenConfirmation(open: Boolean) {
        // Cleared before opening, so a repeated answer finds null and does nothing.
        val att = _confirmOpen.value ?: return
        _confirmOpen.value = null
        if (open) open(att, confirmed = true)
    }

    /** Closes a requestOpen confirmation without answering (dialog dismissed). */
    fun clearConfirmation() {
        _confirmOpen.value = null
    }

    /** Closes the in-app viewer and frees the shown file right away. */
    fun closeViewer() {
        // Clearing `pending` stops an in-flight step from reopening the viewer after close.
        pending = null
        (_viewing.value as? Viewing.File)?.let { platform.mediaViewer?.close(it.path) }
        _viewing.value = null
    }

    // ─── Attachment flows ───────────────────────────────────────────────────

    /** Views an attachment in the in-app viewer, downloading it when needed. Kinds the viewer
     *  can't show open externally; platforms without a built-in viewer do everything externally. */
    fun view(att: AttachmentInfo, siblings: List<AttachmentInfo> = listOf(att)) {
        val kind = MediaKind.of(att.filename, att.mime)
        if (platform.mediaViewer == null || !kind.viewable) {
            requestOpen(att)
            return
        }
        val gallery = if (kind == MediaKind.Image) {
            siblings.filter { MediaKind.of(it.filename, it.mime) == MediaKind.Image }
        } else {
            emptyList()
        }
        // Drops any gallery step in flight, so its late result can't replace this view.
        pending = null
        scope.launch {
            val path = download(att) ?: return@launch
            // Non-image kinds get a one-item gallery, which makes `step` a no-op.
            _viewing.value = Viewing.File(att, path, kind, gallery.ifEmpty { listOf(att) })
        }
    }

    /** Moves gallery navigation by [delta] when several images are in the viewer. */
    fun step(delta: Int) {
        // Steps chain from the in-flight target, so quick repeated swipes advance past it instead
        // of restarting from the shown file.
        val current = pending ?: (_viewing.value as? Viewing.File) ?: return
        if (current.gallery.size < 2) return
        // `mod` keeps the index non-negative and wraps around. With index 0, delta -1 and size 3,
        // the next index is 2.
        val next = (current.index + delta).mod(current.gallery.size)
        val target = current.copy(attachment = current.gallery[next])
        pending = target
        scope.launch {
            val path = download(target.attachment) ?: return@launch
            // A later step, a new view or a close replaced `pending` while this download ran, so
            // its result is dropped.
            if (pending?.attachment?.id != target.attachment.id) return@launch // closed or moved on
            pending = null
            _viewing.value = target.copy(path = path)
        }
    }

    /** Views a field media URL (received): YouTube/Vimeo plays inline, the rest loads into
     *  the in-app viewer — then external fallbacks (which is also how every link opens on
     *  platforms without a built-in viewer). `gallery` holds the sibling URLs to page
     *  through. */
    fun viewRemote(url: String, type: String, gallery: List<String> = listOf(url)) {
        if (type == "video" && VideoLinks.embed(url) != null) {
            viewLink(url)
            return
        }
        if (platform.mediaViewer == null) {
            platform.openUrl(url)
            return
        }
        val all = gallery.ifEmpty { listOf(url) }.map { remoteAttachment(it, type) }
        // Falls back to a standalone entry when `url` isn't among the gallery URLs.
        val att = all.firstOrNull { remoteUrls[it.id] == url } ?: remoteAttachment(url, type)
        view(att, all)
    }

    /** Views a shared YouTube/Vimeo link inline in the WebView viewer, falling back to the
     *  browser where embedding is refused or not possible; platforms without a viewer open
     *  it directly. */
    fun viewLink(url: String) {
        val embed = VideoLinks.embed(url)
        // Any embed URL containing "vimeo" is titled as Vimeo. Everything else is titled as
        // YouTube.
        val title = if (embed?.contains("vimeo") == true) "Vídeo do Vimeo" else "Vídeo do YouTube"
        if (embed != null && platform.mediaViewer?.playWebVideo(embed, title) == true) return
        platform.openUrl(url)
    }

    /** Adapter-private negative id for a remote (field) URL, so it shares the attachment
     *  downloader, extension mapping, and progress map without ever colliding with real ids. */
    private fun remoteAttachment(url: String, type: String): AttachmentInfo {
        val kind = FieldMedia.kindOf(type)
        // Always negative: the hash is masked to 31 bits, negated and shifted down by one, giving
        // -1 to -2147483648. A hash of 0 gives -1, and a hash of -1 masks to 2147483647 and gives
        // -2147483648. The same URL always yields the same id, so its cached file is reused.
        val id = -(url.hashCode().toLong() and 0x7fffffff) - 1
        remoteUrls[id] = url
        val mime = when (kind) {
            MediaKind.Video -> "video/mp4"
            MediaKind.Audio -> "audio/mpeg"
            else -> "image/jpeg"
        }
        return AttachmentInfo(id, FieldMedia.fileName(url, kind), mime)
    }

    /** Downloads a field file from its direct URL into the shared cache, caching by the
     *  adapter-private negative id. */
    private suspend fun downloadRemote(att: AttachmentInfo, url: String): String? {
        val path = "${platform.downloadsDir.trimEnd('/', '\\')}/remote${-att.id}-" +
            AttachmentPolicy.safeFileName(att.filename)
        // Remote files have no known size, so any non-empty cached file is taken as complete.
        if (platform.fileSize(path) > 0) return path
        val part = "$path.part"
        _downloads.update { it + (att.id to DownloadState(0, 0, null)) }
        val ok = try {
            // The final name appears only after a full download, so an existing final file is
            // never partial; a failed rename counts as a failed download.
            platform.downloadUrl(url, part).also { if (it) platform.renameFile(part, path) }
        } catch (e: CancellationException) {
            // Rethrows only if this coroutine was cancelled. Otherwise the cancellation counts as
            // a failed download.
            currentCoroutineContext().ensureActive()
            false
        } catch (e: Exception) {
            false
        }
        if (!ok) {
            // Recording an error clears the in-progress state, so a later attempt may start again.
            _downloads.update { it + (att.id to DownloadState(0, 0, null, "Não deu para baixar o arquivo do site.")) }
            app.notify("Não deu para baixar ${att.filename}: abra pelo navegador.")
            return null
        }
        platform.markFromInternet(path)
        _downloads.update { it + (att.id to DownloadState(0, 0, path)) }
        return path
    }

    /** Saves an attachment to a user-chosen place. Copying needs the file on disk, so
     *  the attachment is downloaded first when needed. */
    fun save(att: AttachmentInfo) {
        scope.launch {
            // The location is chosen first, so cancelling the dialog downloads nothing.
            val destination = platform.chooseSaveLocation(AttachmentPolicy.safeFileName(att.filename))
                ?: return@launch
            val cached = download(att) ?: return@launch
            try {
                platform.copyFile(cached, destination)
                platform.markFromInternet(destination)
                app.notify("Anexo salvo em $destination")
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
                app.notify("Não foi possível salvar o anexo: ${e.message}")
            } catch (e: Exception) {
                app.notify("Não foi possível salvar o anexo: ${e.message}")
            }
        }
    }

    /** External launching needs the file on disk: downloaded only when absent, copied under
     *  its own name to a per-attachment temp folder and opened by the OS. */
    fun open(att: AttachmentInfo, confirmed: Boolean = false) {
        // Repeats the policy check so direct callers can't open an executable without
        // confirmation.
        if (AttachmentPolicy.needsConfirmation(att.filename, att.mime) && !confirmed) return
        scope.launch {
            val cached = download(att) ?: return@launch
            try {
                // Per-attachment subfolder: two attachments never collide on name.
                val directory = "${platform.openTempDir.trimEnd('/', '\\')}/${att.id}"
                val opened = "$directory/${AttachmentPolicy.safeFileName(att.filename)}"
                platform.copyFile(cached, opened)
                platform.markFromInternet(opened)
                platform.openFile(opened)
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
                app.notify("Não foi possível abrir o anexo: ${e.message}")
            } catch (e: Exception) {
                app.notify("Não foi possível abrir o anexo: ${e.message}")
            }
        }
    }

    /** Routes a conversation attachment/link action. Returns true when handled. */
    fun handle(action: ConversationAction, messages: List<Message>): Boolean {
        // Link actions are tried first. Only attachment actions need a message lookup.
        if (handleLink(action)) return true
        val id = when (action) {
            is ConversationAction.SaveAttachment -> action.attachmentId
            is ConversationAction.OpenAttachment -> action.attachmentId
            is ConversationAction.ViewAttachment -> action.attachmentId
            else -> return false
        }
        // An id found in no message still counts as handled, so the action isn't routed elsewhere.
        val owner = messages.firstOrNull { m -> m.attachments.any { it.id == id } } ?: return true
        val att = owner.attachments.first { it.id == id }
        when (action) {
            is ConversationAction.SaveAttachment -> save(att)
            is ConversationAction.OpenAttachment -> requestOpen(att)
            else -> view(att, owner.attachments)
        }
        return true
    }

    private fun handleLink(action: ConversationAction): Boolean {
        when (action) {
            is ConversationAction.ViewLink -> viewLink(action.url)
            is ConversationAction.ExternalLink -> platform.openUrl(action.url)
            is ConversationAction.CopyLink -> copyTextToClipboard(action.url)
            else -> return false
        }
        return true
    }

    // ─── Downloads ──────────────────────────────────────────────────────────

    /**
     * Guarantees an attachment's real bytes exist on the local disk, downloading them
     * (resuming a partial `.part` file) when needed, and returns the final path — or
     * null when a download is already running or it fails.
     */
    private suspend fun download(att: AttachmentInfo): String? {
        remoteUrls[att.id]?.let { return downloadRemote(att, it) } // Remote field media: read from the web
        val dir = platform.downloadsDir.trimEnd('/', '\\')
        val path = "$dir/${att.id}-${AttachmentPolicy.safeFileName(att.filename)}"
        val partPath = "$path.part"
        // The cache only counts when its size matches exactly. A zero-size attachment is fetched
        // every time.
        if (platform.fileSize(path) == att.size && att.size > 0) return path
        // An entry with neither a path nor an error means another call is still downloading this
        // id. A finished or failed entry lets the download run again.
        if (_downloads.value[att.id]?.path == null && _downloads.value[att.id]?.error == null &&
            _downloads.value[att.id] != null) return null
        // Clamped so a missing `.part` file, whose reported size may be below zero, never becomes
        // the resume offset.
        var downloaded = platform.fileSize(partPath).coerceAtLeast(0)
        downloadProgress(att, downloaded)
        return try {
            app.api.downloadAttachment(att.id, downloaded,
                { partial ->
                    if (!partial) {
                        // Not resumed from the offset: start the `.part` file over.
                        downloaded = 0
                        platform.appendBytes(partPath, ByteArray(0), true)
                    }
                },
                { bytes ->
                    platform.appendBytes(partPath, bytes, false)
                    downloaded += bytes.size
                    downloadProgress(att, downloaded)
                },
            )
            platform.renameFile(partPath, path)
            platform.markFromInternet(path)
            downloadProgress(att, downloaded, path)
            path
        } catch (e: CancellationException) {
            // Rethrows only if this coroutine itself was cancelled. A cancellation raised inside
            // the call is recorded as a failure instead.
            currentCoroutineContext().ensureActive()
            // Keep the `.part` file so the next attempt resumes where this stopped.
            downloadProgress(att, downloaded, error = ErrorMessages.forReading(e))
            null
        } catch (e: Exception) {
            // Keep the `.part` file so the next attempt resumes where this stopped.
            downloadProgress(att, downloaded, error = ErrorMessages.forReading(e))
            null
        }
    }

    /**
     * The total always comes from `att.size`, even for remote entries, which pass 0.
     */
    private fun downloadProgress(att: AttachmentInfo, downloaded: Long, path: String? = null, error: String? = null) =
        _downloads.update { it + (att.id to DownloadState(downloaded, att.size, path, error)) }
}
