/*
 * Finds an executable Chromium-family browser and opens a remote video embed in a window launched
 * with the browser's --app flag. open builds the candidate paths for the current OS and takes the
 * first executable one. It then wraps the embed URL in a full-window iframe page, publishes that
 * page through LocalPlayerServer and launches the browser at the returned URL. The result is false
 * when no candidate is executable or the process fails to start. The process output is discarded
 * and the process is not waited on.
 */
package br.com.pritetec.inbox.ui.media

import br.com.pritetec.inbox.html.HtmlEscape
import java.io.File

/**
 * Plays remote (web) video in a dedicated, chrome-less Chrome/Edge app-mode
 * window. Returns false when no Chromium browser is found.
 */
object AppWindowPlayer {

    fun candidates(os: String, env: (String) -> String? = System::getenv): List<String> {
        if (os.startsWith("Windows", ignoreCase = true)) {
            // Unset variables are dropped, and each remaining root yields an Edge path, then a
            // Chrome path. For example, with only ProgramFiles set, the list has two entries.
            val roots = listOfNotNull(env("ProgramFiles(x86)"), env("ProgramFiles"), env("LOCALAPPDATA"))
            return roots.flatMap { root ->
                listOf(
                    "$root\\Microsoft\\Edge\\Application\\msedge.exe",
                    "$root\\Google\\Chrome\\Application\\chrome.exe"
                )
            }
        }
        val pathCandidates = listOf(
            "microsoft-edge", "google-chrome", "google-chrome-stable",
            "chromium", "chromium-browser", "brave-browser"
        )
        // An unset PATH splits to a single blank entry, which the filter removes. That leaves no
        // PATH candidates, and on macOS only the two app bundles remain.
        val pathDirs = env("PATH").orEmpty()
            .split(File.pathSeparatorChar)
            .filter(String::isNotBlank)
        // The list is ordered by name first, so Edge in any PATH directory wins over Chrome in the
        // first directory.
        val path = pathCandidates.flatMap { name -> pathDirs.map { "$it/$name" } }
        val mac = if (os.startsWith("Mac", ignoreCase = true)) {
            listOf(
                "/Applications/Microsoft Edge.app/Contents/MacOS/Microsoft Edge",
                "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome"
            )
        } else emptyList()
        return path + mac
    }

    fun command(browser: String, url: String): List<String> = listOf(
        browser,
        "--app=$url",
        "--window-size=1280,760",
        // Let the app window start playback without a user gesture.
        "--autoplay-policy=no-user-gesture-required"
    )

    /** Chrome-less document that frames the provider's player. */
    fun page(embedUrl: String, title: String): String {
        val safeTitle = HtmlEscape.escape(title)
        val src = HtmlEscape.escape(embedUrl)
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" +
            "$safeTitle</title><style>html,body{margin:0;height:100%;background:#000;" +
            "overflow:hidden}iframe{position:absolute;inset:0;width:100%;height:100%;" +
            "border:0}</style></head><body><iframe src=\"$src\" allow=\"autoplay; " +
            "fullscreen; picture-in-picture; encrypted-media\" " +
            "allowfullscreen></iframe></body></html>"
    }

    fun open(embedUrl: String, title: String, os: String = System.getProperty("os.name").orEmpty()): Boolean {
        // canExecute also rejects paths that don't exist, so missing installs are skipped
        // silently.
        val browser = candidates(os).firstOrNull { File(it).canExecute() }
            ?: return false
        val (_, url) = LocalPlayerServer.publishPage(page(embedUrl, title))
        // A failure to start, such as an I/O error, becomes false instead of an exception.
        return runCatching {
            ProcessBuilder(command(browser, url)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        }.isSuccess
    }
}
