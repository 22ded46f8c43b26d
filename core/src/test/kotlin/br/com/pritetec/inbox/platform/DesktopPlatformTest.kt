package br.com.pritetec.inbox.platform

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.data.DbKeyValueStore
import br.com.pritetec.inbox.data.ThreadCache
import br.com.pritetec.inbox.db.LocalDatabase
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.sql.DriverManager
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The desktop's local stores: inbox.db through the real driver, the secrets file, the data folder and its lock. */
class DesktopPlatformTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Opens a new connection for each query and returns the first column of every row as text; use
     * closes the result set, statement and connection, so no handle stays open on the file between
     * assertions.
     */
    private fun sql(file: File, query: String): List<String> =
        DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}").use { c ->
            c.createStatement().use { st ->
                st.executeQuery(query).use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
            }
        }

    /**
     * Sorted by name, so the list equality against LocalDatabase.allTableNames() holds only if
     * that list uses the same order.
     */
    private fun tables(file: File) = sql(file, "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name")

    @Test
    fun firstStartCreatesTheDatabaseAndLaterStartsReopenIt() {
        // Both parent folders are missing, so the test also requires openDesktopDriver to create
        // them before SQLite opens the file.
        val file = File(dir.toFile(), "dados/novo/inbox.db")
        val driver = openDesktopDriver(file)
        DbKeyValueStore(LocalDatabase(driver)).put("server_url", "https://mail.example")
        // Closed before the plain JDBC checks so they read the file as left by the driver.
        driver.close()

        assertEquals(LocalDatabase.allTableNames(), tables(file))
        // user_version 3 is the schema version the driver leaves on a brand-new file; the
        // journal_mode check that follows passes only if the file itself is in WAL mode.
        assertEquals(listOf("3"), sql(file, "PRAGMA user_version"))
        assertEquals(listOf("wal"), sql(file, "PRAGMA journal_mode"))

        // A second open of an existing file must keep its contents, so the value written before
        // closing is read back.
        val again = openDesktopDriver(file)
        assertEquals("https://mail.example", DbKeyValueStore(LocalDatabase(again)).get("server_url"))
        again.close()
    }

    @Test
    fun versionOneDatabaseMigratesToThree() {
        val file = File(dir.toFile(), "inbox.db")
        // A version 1 database: the current schema without what versions 2 and 3 added.
        JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}").use { d ->
            LocalDatabase.Schema.create(d)
            for (column in listOf("sent_message_id", "delivery_status", "delivery_detail")) {
                d.execute(null, "ALTER TABLE local_outbox DROP COLUMN $column", 0)
            }
            d.execute(null, "DROP TABLE cache_thread_stale", 0)
            d.execute(null, "PRAGMA user_version = 1", 0)
            // This row is written while the file is still at version 1, and it must survive the
            // upgrade with its account_id of 3.
            d.execute(null, "INSERT INTO local_outbox (client_uuid, account_id, payload_json, created_at, updated_at) VALUES ('u1', 3, '{}', 10, 10)", 0)
        }

        // As openDesktopDatabase opens it, keeping the driver to close.
        val driver = openDesktopDriver(file)
        val db = LocalDatabase(driver)
        val row = db.localOutboxQueries.get("u1").executeAsOne()
        assertEquals(3L, row.account_id)
        // The row existed before delivery_status was added, so the migrated column holds null for
        // it.
        assertNull(row.delivery_status)
        // Writing the version 2 and 3 columns succeeds only if the migration actually added them.
        db.localOutboxQueries.updateDelivery("m1", "delivered", "250 ok", "u1")
        assertEquals("delivered", db.localOutboxQueries.get("u1").executeAsOne().delivery_status)

        val cache = ThreadCache(db)
        cache.putDetail(ThreadDetail(ThreadSummary(id = 9, accountId = 3)))
        // markDetailStale writes to cache_thread_stale, which was dropped above, so a true result
        // shows the migration recreated that table.
        assertTrue(cache.markDetailStale(9))
        assertEquals(true, cache.detailEntry(9)?.stale)
        // Checked again after use, so reopening and writing leave the version at 3.
        assertEquals(listOf("3"), sql(file, "PRAGMA user_version"))
        driver.close()
    }

    @Test
    fun secretsFileIsPrivateAndOutlivesTheProcess() {
        val file = File(dir.toFile(), "conta/secrets.properties")
        FileSecretStore(file).put("refresh_token", "r1")
        val again = FileSecretStore(file)
        assertEquals("r1", again.get("refresh_token"))
        again.remove("refresh_token")
        assertNull(FileSecretStore(file).get("refresh_token"))
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())))
        }
    }

    @Test
    fun dataFolderComesFromTheOverrideAndHoldsOneInstanceAtATime() {
        val chosen = File(dir.toFile(), "outra/pasta")
        System.setProperty("wes.inbox.dataDir", chosen.path)
        try {
            assertEquals(chosen, desktopDataDir())
        } finally {
            System.clearProperty("wes.inbox.dataDir")
        }
        assertTrue(chosen.isDirectory)
        val first = acquireSingleInstanceLock(chosen)
        assertTrue(first != null)
        assertNull(acquireSingleInstanceLock(chosen))
        first.release()
        first.channel().close()
        assertTrue(acquireSingleInstanceLock(chosen)?.also { it.channel().close() } != null)
    }
}
