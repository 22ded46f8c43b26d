package br.com.pritetec.inbox.platform

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import br.com.pritetec.inbox.db.LocalDatabase
import java.io.File
import java.util.Properties

// Fábrica de driver/base SQLite do desktop e diretório de dados.

/**
 * Driver do desktop sobre o `LocalDatabase` gerado, em `journal_mode=WAL`.
 */
fun openDesktopDriver(file: File): SqlDriver {
    // parentFile is null for a bare file name; creating the folder first lets SQLite create the
    // file in a directory that does not exist yet.
    file.parentFile?.mkdirs()
    val props = Properties().apply {
        setProperty("journal_mode", "WAL")
        // Espera até 5s por um writer em vez de falhar na hora.
        setProperty("busy_timeout", "5000")
    }
    return JdbcSqliteDriver(
        url = "jdbc:sqlite:${file.absolutePath}",
        properties = props,
        schema = LocalDatabase.Schema,
    )
}

fun openDesktopDatabase(file: File): LocalDatabase = LocalDatabase(openDesktopDriver(file))

/** Diretório de dados do app por SO (override por `-Dwes.inbox.dataDir` ou `$WES_INBOX_DATA_DIR`). */
fun desktopDataDir(): File {
    val prop = System.getProperty("wes.inbox.dataDir") ?: System.getenv("WES_INBOX_DATA_DIR")
    // The system property wins over the environment variable, and a blank value of either falls
    // through to the per-OS default.
    if (!prop.isNullOrBlank()) return File(prop).also { it.mkdirs() }

    // A missing os.name becomes empty and lands in the XDG branch.
    val os = System.getProperty("os.name").orEmpty().lowercase()
    val home = System.getProperty("user.home")
    val dir = when {
        // If APPDATA is unset, the usual Roaming folder under the home directory is used.
        os.startsWith("windows") -> File(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming", "WeS Inbox")
        os.startsWith("mac") -> File(home, "Library/Application Support/WeS Inbox")
        else -> File(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", "wes-inbox")
    }
    return dir.also { it.mkdirs() }
}
