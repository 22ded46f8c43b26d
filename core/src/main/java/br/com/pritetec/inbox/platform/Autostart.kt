package br.com.pritetec.inbox.platform

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Abrir com o sistema (opt-in): registra o WeS Inbox para iniciar em segundo plano
 * no login — Windows (Registro, chave Run do usuário), Linux (.desktop autostart) e
 * macOS (LaunchAgent).
 *
 * A flag `--hidden` faz o app subir em segundo plano.
 */
object Autostart {

    /**
     * A missing os.name becomes "", which is neither Windows nor mac, so the Linux file is used.
     */
    private val isWindows = (System.getProperty("os.name") ?: "")
        .lowercase().startsWith("windows")
    private val isMac = (System.getProperty("os.name") ?: "")
        .lowercase().startsWith("mac")

    // Windows: Registro, chave Run do usuário (HKCU).
    private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val VALUE_NAME = "WeS Inbox"

    private val linuxFile: File
        get() {
            // XDG_CONFIG_HOME takes precedence; without it, ~/.config is used.
            val config = System.getenv("XDG_CONFIG_HOME")
                ?: "${System.getProperty("user.home")}/.config"
            return File(config, "autostart/wes-inbox.desktop")
        }

    private val macFile: File
        get() = File(System.getProperty("user.home"),
            "Library/LaunchAgents/br.com.pritetec.inbox.plist")

    private val startFile: File
        get() = if (isMac) macFile else linuxFile

    /**
     * Linha de comando de inicialização (absoluta): o pacote nativo do jpackage quando rodando
     * como app instalado; senão um launcher que reexecuta o classpath atual.
     * Sempre acrescenta `--hidden` para subir em segundo plano.
     */
    fun launchCommand(): List<String> {
        // A blank jpackage.app-path counts as absent and falls through to the classpath launcher.
        System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }?.let {
            return listOf(it, "--hidden")
        }
        // If the current process command is unknown, bare "java" is used and resolved through
        // PATH.
        val java = ProcessHandle.current().info().command().orElse("java")
        // With `java -jar`, sun.java.command starts with the jar path, which is also the classpath.
        val command = System.getProperty("sun.java.command") ?: ""
        val classPath = System.getProperty("java.class.path") ?: ""
        if (classPath.endsWith(".jar", ignoreCase = true) && command.startsWith(classPath)) {
            return listOf(java, "-jar", File(classPath).absolutePath, "--hidden")
        }
        // sun.java.command starts with the main class, followed by the arguments. Only the first
        // token is kept, with a fixed class name when it is blank.
        val mainClass = command
            .substringBefore(' ').ifBlank { "br.com.pritetec.inbox.desktop.MainKt" }
        return listOf(
            java, "-cp", System.getProperty("java.class.path"),
            mainClass, "--hidden",
        )
    }

    /**
     * Arguments containing spaces are wrapped in double quotes so the Run value splits back into
     * the same arguments.
     */
    private fun quoted(cmd: List<String>): String =
        cmd.joinToString(" ") { if (it.contains(' ')) "\"$it\"" else it }

    fun isEnabled(): Boolean {
        return if (isWindows) {
            // reg query exits 0 only when the value exists. A timeout or launch failure gives -1,
            // which reads as disabled.
            run("reg", "query", RUN_KEY, "/v", VALUE_NAME) == 0
        } else {
            startFile.isFile
        }
    }

    fun setEnabled(enabled: Boolean): Boolean =
        runCatching {
            if (isWindows) {
                if (enabled) {
                    run("reg", "add", RUN_KEY, "/v", VALUE_NAME,
                        "/t", "REG_SZ", "/d", quoted(launchCommand()).replace("\"", "\\\""), "/f") == 0
                } else {
                    // A failed delete still succeeds if the value is no longer present.
                    run("reg", "delete", RUN_KEY, "/v", VALUE_NAME, "/f") == 0 || !isEnabled()
                }
            } else {
                if (enabled) {
                    // Creates the autostart or LaunchAgents folder on first enable. If writeText
                    // then throws, runCatching turns that into false.
                    startFile.parentFile.mkdirs()
                    startFile.writeText(if (isMac) launchAgent(launchCommand()) else desktopEntry(launchCommand()))
                    true
                } else {
                    // A file that is already missing counts as disabled, so this returns true.
                    startFile.delete() || !startFile.exists()
                }
            }
        }.getOrDefault(false)

    /** Entrada XDG autostart (Linux). */
    fun desktopEntry(cmd: List<String>): String {
        // Arguments containing a space or a quote are quoted, and inner quotes are
        // backslash-escaped.
        val exec = cmd.joinToString(" ") { if (it.any { c -> c == ' ' || c == '"' }) "\"${it.replace("\"", "\\\"")}\"" else it }
        return """
            [Desktop Entry]
            Type=Application
            Name=WeS Inbox
            Comment=E-mails dos projetos da Exemplo Digital
            Exec=$exec
            Terminal=false
            X-GNOME-Autostart-enabled=true
        """.trimIndent() + "\n"
    }

    /** LaunchAgent do macOS (RunAtLoad). */
    fun launchAgent(cmd: List<String>): String {
        val args = cmd.map { "        <string>${xml(it)}</string>" }
        val lines = listOf(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
            "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">",
            "<plist version=\"1.0\">",
            "<dict>",
            "    <key>Label</key>",
            "    <string>br.com.pritetec.inbox</string>",
            "    <key>ProgramArguments</key>",
            "    <array>",
        ) + args + listOf(
            "    </array>",
            "    <key>RunAtLoad</key>",
            "    <true/>",
            "</dict>",
            "</plist>",
        )
        return lines.joinToString("\n", postfix = "\n")
    }

    /**
     * '&' is replaced first so the '&' inside "&lt;" and "&gt;" is not escaped twice.
     */
    private fun xml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun run(vararg cmd: String): Int = runCatching {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Output, with stderr merged in, is drained before waiting so a full pipe cannot block the
        // child.
        p.inputStream.readAllBytes()
        // After 10 seconds the child is killed and -1 is returned.
        if (!p.waitFor(10, TimeUnit.SECONDS)) { p.destroyForcibly(); -1 } else p.exitValue()
    }.getOrDefault(-1)
}
