/*
 * Copies or writes attachments into files/<id>/<cleaned name> under the data directory, then
 * returns their path, name, MIME type, size and SHA-256 through infoOf. Every stored name passes
 * through safeName first, so a filename cannot add path separators. Reads use the absolute path in
 * bounded chunks, and delete also removes the per-id directory once it is empty.
 */
package br.com.pritetec.inbox.platform

import java.io.File
import java.io.RandomAccessFile
import java.net.URLConnection
import java.nio.file.Files
import java.security.MessageDigest

/**
 * Cache local de anexos em filesystem dentro da pasta de dados do app.
 * Um diretório por arquivo (`<id>/<nome>`).
 */
class DesktopFileStore(override val dataDir: String) : LocalFileStore {

    /**
     * Created at construction; delete compares a file's grandparent against this to decide whether
     * to prune.
     */
    private val filesDir: File = File(dataDir, "files").also { it.mkdirs() }

    override fun importFile(sourcePath: String, id: String, filename: String?): LocalFileInfo {
        val src = File(sourcePath)
        require(src.isFile) { "Arquivo não encontrado: $sourcePath" }
        val name = safeName(filename ?: src.name)
        val dir = File(filesDir, id).also { it.mkdirs() }
        val dest = File(dir, name)
        // Importing the same id and name again replaces the earlier copy.
        src.copyTo(dest, overwrite = true)
        return infoOf(dest, name, mime = null)
    }

    override fun importBytes(bytes: ByteArray, id: String, filename: String, mime: String): LocalFileInfo {
        val name = safeName(filename)
        val dir = File(filesDir, id).also { it.mkdirs() }
        val dest = File(dir, name)
        dest.writeBytes(bytes)
        return infoOf(dest, name, mime)
    }

    override fun readChunk(path: String, offset: Long, maxBytes: Int): ByteArray {
        RandomAccessFile(path, "r").use { raf ->
            val toRead = minOf(maxBytes.toLong(), raf.length() - offset).coerceAtLeast(0).toInt()
            val buf = ByteArray(toRead)
            raf.seek(offset)
            raf.readFully(buf)
            return buf
        }
    }

    override fun exists(path: String): Boolean = File(path).isFile

    override fun delete(path: String) {
        val f = File(path)
        f.delete()
        // Remove o diretório do anexo (filho direto de `filesDir`) quando fica vazio.
        val dir = f.parentFile
        // Only directories directly under filesDir are pruned, so filesDir itself and outside
        // paths are left alone.
        if (dir != null && dir.parentFile == filesDir && dir.list().isNullOrEmpty()) {
            dir.delete()
        }
    }

    private fun infoOf(file: File, name: String, mime: String?): LocalFileInfo = LocalFileInfo(
        path = file.absolutePath,
        filename = name,
        mime = mime ?: guessMime(file),
        size = file.length(),
        sha256 = sha256(file),
    )

    companion object {
        /** SHA-256 em streaming, em hex minúsculo. */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(1 shl 20)
                // The file is hashed in 1 MiB blocks, never loaded whole; read returns -1 at the
                // end.
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            // Each of the 32 digest bytes becomes two hex digits, giving 64 characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        fun guessMime(file: File): String =
            runCatching { Files.probeContentType(file.toPath()) }.getOrNull()
                ?: URLConnection.guessContentTypeFromName(file.name)
                ?: "application/octet-stream"

        /** Remove separadores de caminho e caracteres problemáticos do nome. */
        fun safeName(name: String): String {
            // "a/b:c.txt " becomes "a_b_c.txt"; an empty result becomes "arquivo", capped at 180
            // characters.
            val cleaned = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim()
            return cleaned.ifEmpty { "arquivo" }.take(180)
        }
    }
}
