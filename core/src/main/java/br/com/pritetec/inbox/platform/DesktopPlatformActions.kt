package br.com.pritetec.inbox.platform

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import br.com.pritetec.inbox.ui.ComposeMailBodyView
import br.com.pritetec.inbox.ui.ConversationView
import br.com.pritetec.inbox.ui.JavaFxRuntime
import br.com.pritetec.inbox.ui.MailBodyView
import br.com.pritetec.inbox.ui.PlatformActions
import br.com.pritetec.inbox.ui.WebConversationView
import br.com.pritetec.inbox.ui.WebDocumentEditor
import br.com.pritetec.inbox.ui.WebMailBodyView
import br.com.pritetec.inbox.ui.composer.DocumentEditor
import br.com.pritetec.inbox.ui.media.DesktopMediaViewer
import br.com.pritetec.inbox.ui.media.MediaViewer
import br.com.pritetec.inbox.update.AppInstaller
import br.com.pritetec.inbox.update.DesktopAppInstaller

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.swing.Swing

/** Teto para o tamanho de um anexo remoto. */
private const val MAX_REMOTE_BYTES = 500L * 1024 * 1024

/** Desktop: java.awt.Desktop + caixas de diálogo nativas (AWT FileDialog). */
class DesktopPlatformActions(private val dataDir: File) : PlatformActions {
    private val isWindows = (System.getProperty("os.name") ?: "").lowercase().startsWith("windows")
    private val isMac = (System.getProperty("os.name") ?: "").lowercase().startsWith("mac")

    /** Janela dona dos diálogos nativos. */
    var owner: Frame? = null

    /**
     * The directory is created as soon as the object is constructed.
     */
    override val downloadsDir: String = File(dataDir, "downloads").apply { mkdirs() }.absolutePath

    override val mailBodyView: MailBodyView by lazy { WebMailBodyView(ComposeMailBodyView(this)) }
    override val appInstaller: AppInstaller by lazy { DesktopAppInstaller(dataDir) }

    override val conversationView: ConversationView? by lazy {
        // null when JavaFX is unavailable; callers must handle that.
        if (JavaFxRuntime.available) WebConversationView() else null
    }

    override val mediaViewer: MediaViewer? by lazy { DesktopMediaViewer() }

    override fun openUrl(url: String) {
        val u = url.trim()
        // Only http(s) and mailto are passed to the OS. Other schemes are dropped silently.
        if (!(u.startsWith("http://") || u.startsWith("https://") || u.startsWith("mailto:"))) return
        val ok = runCatching {
            val d = Desktop.getDesktop()
            // mailto falls back to browse when the MAIL action is unsupported. Any exception
            // triggers the platform command fallback.
            if (u.startsWith("mailto:") && d.isSupported(Desktop.Action.MAIL)) d.mail(URI(u)) else d.browse(URI(u))
        }.isSuccess
        if (!ok) fallbackOpen(u)
    }

    override fun openFile(path: String) {
        val ok = runCatching { Desktop.getDesktop().open(File(path)) }.isSuccess
        if (!ok) fallbackOpen(path)
    }

    private fun fallbackOpen(target: String) {
        runCatching {
            when {
                isWindows -> ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", target).start()
                isMac -> ProcessBuilder("open", target).start()
                else -> ProcessBuilder("xdg-open", target).start()
            }
        }
    }

    /** Diálogo nativo de abertura (AWT FileDialog). Cancel → []. */
    override suspend fun pickFiles(): List<String> = withContext(Dispatchers.Swing) {
        val dialog = FileDialog(owner, "Anexar arquivos", FileDialog.LOAD)
        dialog.isMultipleMode = true
        dialog.isVisible = true
        // Cancel leaves files empty. The filter also drops directories and paths that no longer
        // exist.
        dialog.files.orEmpty().filter { it.isFile }.map { it.absolutePath }
    }

    // — clipboard: HTML e/ou PNG (Java Transferable). —
    override fun clipboardHtml(): String? = runCatching {
        val clip = Toolkit.getDefaultToolkit().systemClipboard
        val flavor = DataFlavor.allHtmlFlavor
        // runCatching is inline, so this return null exits clipboardHtml itself rather than only
        // the lambda.
        if (!clip.isDataFlavorAvailable(flavor)) return null
        clip.getData(flavor).let { it as? String }?.ifBlank { null }
    }.getOrNull()

    override fun clipboardImagePng(): ByteArray? = runCatching {
        val clip = Toolkit.getDefaultToolkit().systemClipboard
        if (!clip.isDataFlavorAvailable(DataFlavor.imageFlavor)) return null
        val img = clip.getData(DataFlavor.imageFlavor) as? java.awt.Image ?: return null
        val buffered = img.toBuffered()
        val out = ByteArrayOutputStream(); ImageIO.write(buffered, "png", out); out.toByteArray()
    }.getOrNull()

    private fun java.awt.Image.toBuffered(): BufferedImage {
        // Non-buffered images are drawn onto ARGB so transparency survives PNG encoding.
        if (this is BufferedImage) return this
        val b = BufferedImage(getWidth(null), getHeight(null), BufferedImage.TYPE_INT_ARGB)
        val g = b.createGraphics(); g.drawImage(this, 0, 0, null); g.dispose(); return b
    }

    override fun shrinkImage(path: String, maxSide: Int): String? = runCatching {
        val file = File(path)
        val ext = file.extension.lowercase()
        if (ext !in setOf("jpg", "jpeg", "png", "bmp")) return null
        val img = ImageIO.read(file) ?: return null
        val side = maxOf(img.width, img.height)
        // null means the caller keeps the original: unsupported extension, unreadable file, or
        // already within maxSide.
        if (side <= maxSide) return null
        // Example: 4000×3000 with maxSide 1600 gives scale 0.4 and a 1600×1200 result.
        // coerceAtLeast(1) keeps a very thin image from rounding to 0 px.
        val scale = maxSide.toDouble() / side.toDouble()
        val w = (img.width * scale).toInt().coerceAtLeast(1)
        val h = (img.height * scale).toInt().coerceAtLeast(1)
        // JPEG/BMP não têm alfa → TYPE_INT_RGB.
        val writeAsJpeg = ext == "jpg" || ext == "jpeg" || ext == "bmp"
        val out = BufferedImage(w, h, if (writeAsJpeg) BufferedImage.TYPE_INT_RGB else BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(img, 0, 0, w, h, null); g.dispose()
        val dir = File(dataDir, "tmp").apply { mkdirs() }
        // The nanoTime prefix keeps repeated shrinks of the same name from overwriting each other.
        // BMP input is written out as JPEG.
        val target = File(dir, "${System.nanoTime()}-${file.nameWithoutExtension}.${if (writeAsJpeg) "jpg" else "png"}")
        ImageIO.write(out, if (writeAsJpeg) "jpg" else "png", target)
        target.absolutePath
    }.getOrNull()

    override fun decodeImage(bytes: ByteArray): ImageBitmap? = runCatching {
        org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
    }.getOrNull()

    override suspend fun fetchRemoteImage(url: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URI(url).toURL().openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000; conn.readTimeout = 20_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "WeS Inbox")
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream(); val buf = ByteArray(65_536)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                    // The limit is checked after each write, so the buffer can pass 10,485,760
                    // bytes (10 MiB) by up to one 64 KiB read before error() aborts. runCatching
                    // then turns that into null.
                    if (out.size() > 10_485_760) error("imagem grande demais")
                }
                out.toByteArray()
            }
        }.getOrNull()
    }

    override suspend fun downloadUrl(url: String, path: String): Boolean = withContext(Dispatchers.IO) {
        val result = runCatching {
            val conn = URI(url).toURL().openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000; conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "WeS Inbox")
            val code = conn.responseCode
            if (code !in 200..299) error("HTTP $code")
            val file = File(path); file.parentFile?.mkdirs()
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(65_536); var total = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        // Here the total is checked before writing, so the file never receives
                        // more than 524,288,000 bytes (500 MiB).
                        total += n; if (total > MAX_REMOTE_BYTES) error("arquivo grande demais")
                        out.write(buf, 0, n)
                    }
                }
            }
            true
        }
        // Any failure, including a non-2xx status or the size limit, deletes whatever is at path,
        // so a false result leaves no partial download behind.
        if (result.isFailure) File(path).delete()
        result.getOrDefault(false)
    }

    override fun deviceName(): String =
        System.getenv("COMPUTERNAME") ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "Computador"

    override fun today(): String = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    override fun formatDateTime(iso: String, short: Boolean): String {
        // Text that is not an ISO instant is returned unchanged.
        val instant = runCatching { Instant.parse(iso) }.getOrNull() ?: return iso
        val zdt = instant.atZone(ZoneId.systemDefault())
        val isToday = zdt.toLocalDate() == LocalDate.now()
        return when {
            // Relative mode shows only the time for today and a short date for other days.
            short && isToday -> zdt.format(DateTimeFormatter.ofPattern("HH:mm"))
            short -> zdt.format(DateTimeFormatter.ofPattern("dd/MM/yy"))
            else -> zdt.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
        }
    }

    override fun isStartWithSystem(): Boolean = Autostart.isEnabled()
    override fun setStartWithSystem(enabled: Boolean): Boolean = Autostart.setEnabled(enabled)

    /**
     * -1 for a missing path or a directory.
     */
    override fun fileSize(path: String): Long = File(path).let { if (it.isFile) it.length() else -1 }

    override fun appendBytes(path: String, bytes: ByteArray, truncate: Boolean) {
        // truncate = true overwrites the file; otherwise bytes are appended.
        FileOutputStream(File(path).apply { parentFile?.mkdirs() }, !truncate).use { it.write(bytes) }
    }

    override fun renameFile(from: String, to: String) {
        // Files.move replaces an existing destination, copies across file systems, and throws on
        // failure.
        Files.move(File(from).toPath(), File(to).toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    override fun documentEditor(): DocumentEditor? =
        if (JavaFxRuntime.available) WebDocumentEditor() else null

    override suspend fun chooseSaveLocation(suggestedName: String): String? = withContext(Dispatchers.Swing) {
        val dialog = FileDialog(owner, "Salvar anexo como", FileDialog.SAVE)
        dialog.file = suggestedName
        val downloads = File(System.getProperty("user.home"), "Downloads")
        if (downloads.isDirectory) dialog.directory = downloads.absolutePath
        dialog.isVisible = true
        // Cancel leaves file null, so null means no location was chosen.
        val name = dialog.file ?: return@withContext null
        val dir = dialog.directory ?: return@withContext null
        File(dir, name).absolutePath
    }

    override fun copyFile(from: String, to: String) {
        File(to).apply { parentFile?.mkdirs() }.let { File(from).copyTo(it, overwrite = true) }
    }

    override fun markFromInternet(path: String) {
        MarkOfTheWeb.mark(path)
    }

    // Temp de "Abrir" no diretório temporário do sistema.
    override val openTempDir: String by lazy {
        val base = File(System.getProperty("java.io.tmpdir"),
            if (isWindows) "WeS Inbox" else "wes-inbox-${System.getProperty("user.name")}")
        File(base, "anexos").apply { mkdirs() }.also {
            // POSIX: o diretório base só é acessível pelo dono.
            if (!isWindows) runCatching {
                // Each permission is first cleared for everyone and then granted to the owner
                // only. The owner-only call by itself would leave the other users' bits untouched.
                base.setReadable(false, false); base.setReadable(true, true)
                base.setExecutable(false, false); base.setExecutable(true, true)
            }
            // Limpeza: arquivos com mais de 7 dias são apagados.
            val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            // walkBottomUp visits children before their directory, so a directory's delete can
            // only succeed once it is empty. The anexos root itself is excluded.
            runCatching { it.walkBottomUp().filter { f -> f != it && f.lastModified() < cutoff }.forEach { f -> f.delete() } }
        }.absolutePath
    }

    override suspend fun captureWindow(maxWidth: Int): ByteArray? = withContext(Dispatchers.IO) {
        runCatching { WindowCapture.png(maxWidth) }.getOrNull()
    }
}
