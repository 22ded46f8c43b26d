/*
 * Finds Thunderbird profile folders on the desktop and reads mail account settings from a
 * profile's prefs.js. candidateRoots picks the install roots from the OS name, and findProfiles
 * reads each root's profiles.ini and keeps only the profiles that hold a prefs.js. pickProfileDir
 * lets the user choose a folder by hand, starting from the first root that exists. The environment
 * lookup, home folder and OS name are constructor parameters, so tests can replace them.
 */
package br.com.pritetec.inbox.platform

import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

class DesktopThunderbirdImporter(
    private val env: (String) -> String? = System::getenv,
    private val home: String = System.getProperty("user.home").orEmpty(),
    private val osName: String = System.getProperty("os.name").orEmpty(),
) : ThunderbirdImporter {

    fun candidateRoots(): List<File> {
        val roots = mutableListOf<File>()
        val os = osName.lowercase()
        when {
            // If APPDATA is unset on Windows, the list stays empty and no profiles are found.
            os.startsWith("windows") -> env("APPDATA")?.let { roots.add(File(it, "Thunderbird")) }
            // This is a substring match, so "Mac OS X" lowercased to "mac os x" lands here.
            os.contains("mac") -> roots.add(File(home, "Library/Thunderbird"))
            else -> {
                // Linux and any other non-Windows, non-Mac system use these three roots, all of
                // which are checked.
                roots.add(File(home, ".thunderbird"))
                roots.add(File(home, "snap/thunderbird/common/.thunderbird")) // snap
                roots.add(File(home, ".var/app/org.mozilla.Thunderbird/.thunderbird")) // flatpak
            }
        }
        return roots
    }

    override fun findProfiles(): List<ThunderbirdProfile> =
        candidateRoots()
            .flatMap { root ->
                val ini = File(root, "profiles.ini")
                // A profiles.ini that can't be read is treated like a missing one, and that root
                // is skipped.
                val text = if (ini.isFile) runCatching { ini.readText() }.getOrNull() else null
                if (text == null) emptyList()
                else
                    ThunderbirdProfiles.parse(text, root.absolutePath, File.separatorChar)
                        // Normaliza o caminho do perfil para absoluto.
                        .map { it.copy(path = File(it.path).absolutePath) }
                        .filter { File(it.path, PREFS).isFile }
            }
            .distinctBy { it.path }
            .sortedByDescending { it.isDefault }

    /**
     * The dialog runs on the Swing event thread, and the caller suspends until it closes.
     */
    override suspend fun pickProfileDir(): String? = withContext(Dispatchers.Swing) {
        val start = candidateRoots().firstOrNull { it.isDirectory }
        val chooser = JFileChooser(start).apply {
            dialogTitle = "Pasta do perfil do Thunderbird (a que tem o prefs.js)"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        // Cancelling or closing the dialog returns null.
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile?.absolutePath
        else null
    }

    override fun readAccounts(profileDir: String): List<ThunderbirdAccount> {
        val prefs = File(profileDir, PREFS)
        // error throws IllegalStateException with this message for the caller to show.
        if (!prefs.isFile) {
            error(
                "Não achei o prefs.js em $profileDir. Escolha a pasta do perfil " +
                    "(ex.: xxxxxxxx.default-release).",
            )
        }
        val text = try {
            prefs.readText()
        } catch (e: Exception) {
            error("Não consegui ler o prefs.js: ${e.message}")
        }
        return ThunderbirdPrefs.accounts(text)
    }

    companion object {
        const val PREFS = "prefs.js"
    }
}
