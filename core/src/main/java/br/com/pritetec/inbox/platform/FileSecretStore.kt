/*
 * Keeps secrets as key/value pairs in a Java properties file. Each get, put and remove reloads the
 * whole file, and each change rewrites it, so nothing is cached between calls.
 */
package br.com.pritetec.inbox.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/**
 * [SecretStore] em um arquivo de propriedades. Ao ser criado, o arquivo fica
 * restrito ao usuário (chmod 600) em POSIX.
 */
class FileSecretStore(private val file: File) : SecretStore {

    private fun load(): Properties = Properties().also { p ->
        if (file.isFile) file.inputStream().use { p.load(it) }
    }

    private fun save(props: Properties) {
        file.parentFile?.mkdirs()
        if (!file.exists()) {
            // Permissions are set only when the file is created, and an existing file keeps its
            // current mode.
            file.createNewFile()
            restrict(file)
        }
        file.outputStream().use { props.store(it, "WeS Inbox - segredos locais (nao compartilhe)") }
    }

    /**
     * A missing file loads as empty properties, so this returns null.
     */
    override fun get(key: String): String? = load().getProperty(key)

    override fun put(key: String, value: String) {
        val props = load()
        props.setProperty(key, value)
        save(props)
    }

    override fun remove(key: String) {
        // This return avoids creating the file just to remove a key.
        if (!file.isFile) return
        val props = load()
        // The file is rewritten only if the key was present.
        if (props.remove(key) != null) save(props)
    }

    private fun restrict(file: File) {
        // runCatching catches the exception thrown on filesystems without POSIX permissions, such
        // as Windows, and the fallback then runs.
        val ok = runCatching {
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"))
        }.isSuccess
        if (!ok) {
            // Fallback não-POSIX (ex.: Windows): ao menos restringe ao dono pelo java.io.File
            file.setReadable(false, false)
            file.setReadable(true, true)
            file.setWritable(false, false)
            file.setWritable(true, true)
        }
    }
}
