package br.com.pritetec.inbox.update

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Instala atualizações no desktop: `.msi` no Windows e `.deb` (via `pkexec`) no Linux,
 * quando o app veio do instalador. Fora disso, só mostra o link da versão nova.
 */
class DesktopAppInstaller(private val dataDir: File) : AppInstaller {

    /**
     * A missing os.name becomes empty, so it matches neither Windows nor Linux and the mode falls
     * to Link.
     */
    private val os = System.getProperty("os.name").orEmpty().lowercase()
    private val isWindows = os.startsWith("windows")

    /** O jpackage define isso na execução, apontando para o executável instalado. */
    private val launcher: String? = System.getProperty("jpackage.app-path")
        ?.takeIf { File(it).exists() }

    override fun downloadPath(version: String): String {
        // A versão vem da rede e entra no nome do arquivo; uma com `..` escaparia da pasta
        // de atualização.
        require(AppUpdates.VALID_VERSION.matches(version)) { "Versão inválida: o app não instala." }
        val dir = File(dataDir, "atualizacao").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }   // só uma versão por vez
        val arquivo = if (isWindows) "WeS Inbox-$version.msi"
        else "wes-inbox_${version}_amd64.deb"
        return File(dir, arquivo).absolutePath
    }

    override fun write(path: String, bytes: ByteArray, first: Boolean) {
        // The first chunk truncates the file and later chunks append to it.
        FileOutputStream(path, !first).use { it.write(bytes) }
    }

    override fun sha256(path: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(File(path)).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val lidos = input.read(buffer)
                // read returns -1 only at end of stream; a 0-byte read keeps looping.
                if (lidos < 0) break
                digest.update(buffer, 0, lidos)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Confere a assinatura pela chave de [UpdateSignature]. */
    override fun verifySignature(message: String, signature: String): Boolean =
        UpdateSignature.verify(message, signature)

    /**
     * The launcher is checked first, so a copy not installed by the installer gets Link on any OS.
     */
    override val mode: UpdateMode =
        when {
            launcher == null -> UpdateMode.Link
            isWindows -> UpdateMode.Install
            os.contains("linux") && PKEXEC.exists() -> UpdateMode.Install
            else -> UpdateMode.Link
        }

    override fun install(path: String, sha256: String): String? {
        // Sem o executável instalado não há o que trocar nem o que religar depois.
        val app = launcher
            ?: return "Esta cópia do app não foi instalada pelo instalador."

        val command = if (isWindows) windowsCommand(path, app) else linuxCommand(path, app, sha256)

        // Inicia e encerra (o próprio comando espera antes da troca); se falhar
        // ao abrir o instalador, o usuário vê a mensagem em vez do nada.
        return try {
            // Output is discarded, so there is no pipe for anyone to drain while the child
            // outlives this process.
            ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // Null only means the process started; whether the package actually installed is never
            // reported back.
            null
        } catch (e: Throwable) {
            "Não deu para iniciar o instalador: ${e.message}"
        }
    }

    // Espera alguns segundos (ping), instala o `.msi` e religa o app com `start`.
    private fun windowsCommand(msi: String, app: String): List<String> =
        listOf(
            "cmd.exe", "/c",
            "ping -n 4 127.0.0.1 >nul & msiexec /i \"$msi\" /passive /norestart & start \"\" \"$app\"",
        )

    // Espera, instala como root pelo pkexec e religa o app em segundo plano.
    private fun linuxCommand(deb: String, app: String, sha256: String): List<String> =
        listOf(
            "sh", "-c",
            // $0 = caminho do .deb, $1 = executável do app, $2 = hash esperado,
            // $3 = script que roda como root ([ROOT_INSTALL]).
            "sleep 2; " +
                    "${PKEXEC.absolutePath} /bin/sh -c \"\$3\" sh \"\$0\" \"\$2\"; " +
                    "nohup \"\$1\" >/dev/null 2>&1 &",
            deb, app, sha256, ROOT_INSTALL,
        )

    /**
     * In ROOT_INSTALL the literal sh after the script fills $0, so the outer .deb path ($0)
     * arrives as $1 and the hash ($2) as $2. sha256sum -c expects the hash, two spaces, then the
     * path.
     */
    private companion object {
        val PKEXEC = File("/usr/bin/pkexec")

        /**
         * Roda como root: copia o pacote para uma pasta temporária, confere o hash da
         * cópia e instala essa mesma cópia, para que o arquivo não possa ser trocado
         * entre a conferência e a instalação.
         */
        const val ROOT_INSTALL =
            "set -e; d=\$(mktemp -d); trap 'rm -rf \"\$d\"' EXIT; " +
                    "cp -- \"\$1\" \"\$d/wes-inbox.deb\"; " +
                    "echo \"\$2  \$d/wes-inbox.deb\" | sha256sum -c --status; " +
                    "apt-get install -y \"\$d/wes-inbox.deb\""
    }
}
