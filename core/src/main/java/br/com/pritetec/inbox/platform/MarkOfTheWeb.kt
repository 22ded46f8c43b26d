package br.com.pritetec.inbox.platform

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.UserDefinedFileAttributeView

/** Grava e lê o `Zone.Identifier` (Mark of the Web) de arquivos. */
internal object MarkOfTheWeb {

    /** Nome do stream NTFS que carrega a zona. */
    const val STREAM = "Zone.Identifier"

    /** Conteúdo do identificador: `ZoneId=3` = zona Internet. */
    const val CONTENT = "[ZoneTransfer]\r\nZoneId=3\r\n"

    /**
     * Computed once; a missing os.name counts as not Windows.
     */
    private val isWindows: Boolean =
        (System.getProperty("os.name") ?: "")
            .lowercase().startsWith("windows")

    /**
     * Marca o arquivo em [path] com Mark of the Web. Retorna false fora do Windows
     * ou se não for possível; nunca propaga exceção.
     */
    fun mark(path: String): Boolean {
        if (!isWindows) return false
        return try {
            val view =
                Files.getFileAttributeView(Path.of(path), UserDefinedFileAttributeView::class.java)
                    ?: return false
            val bytes = CONTENT.toByteArray(Charsets.US_ASCII)
            // On Windows, Java maps user-defined attributes to NTFS alternate data streams, so
            // this writes the Zone.Identifier stream.
            view.write(STREAM, ByteBuffer.wrap(bytes))
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Lê o conteúdo MOTW do arquivo em [path], ou null se não houver
     * ou o sistema de arquivos não suportar.
     */
    fun read(path: String): String? {
        return try {
            val view =
                Files.getFileAttributeView(Path.of(path), UserDefinedFileAttributeView::class.java)
                    ?: return null
            // Checking the list first returns null instead of failing on a file without the
            // stream.
            if (STREAM !in view.list()) return null
            val buf = ByteBuffer.allocate(view.size(STREAM))
            view.read(STREAM, buf)
            // Only the bytes actually read, up to position, form the string.
            String(buf.array(), 0, buf.position(), Charsets.US_ASCII)
        } catch (_: Throwable) {
            null
        }
    }
}
