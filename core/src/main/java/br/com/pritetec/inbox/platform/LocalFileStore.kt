package br.com.pritetec.inbox.platform

/**
 * Armazena arquivos locais e lê seus bytes por faixas.
 */
interface LocalFileStore {
    /** Pasta raiz de dados do app. */
    val dataDir: String

    /** Importa [sourcePath] e devolve os metadados. */
    fun importFile(sourcePath: String, id: String, filename: String? = null): LocalFileInfo

    /** Guarda [bytes] como arquivo e devolve os metadados. */
    fun importBytes(bytes: ByteArray, id: String, filename: String, mime: String): LocalFileInfo

    /** Lê até [maxBytes] a partir de [offset] do arquivo em [path]. */
    fun readChunk(path: String, offset: Long, maxBytes: Int): ByteArray

    /** Indica se o arquivo em [path] ainda existe no disco. */
    fun exists(path: String): Boolean

    /** Remove o arquivo em [path], se houver. */
    fun delete(path: String)
}
