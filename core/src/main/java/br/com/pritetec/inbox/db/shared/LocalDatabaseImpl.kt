/*
 * Builds the LocalDatabase on one SqlDriver and defines its SQLite schema. The class exposes three
 * query groups over that driver and inherits transaction handling from TransacterImpl. The nested
 * Schema either creates the full version-3 layout in one pass or upgrades an older database step
 * by step. When upgrading, migrate splits the version range around AfterVersion callbacks, so each
 * callback sees the schema as it stood right after its version.
 */
package br.com.pritetec.inbox.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import br.com.pritetec.inbox.db.LocalCacheQueries
import br.com.pritetec.inbox.db.LocalDatabase
import br.com.pritetec.inbox.db.LocalOutboxQueries
import br.com.pritetec.inbox.db.LocalUploadsQueries

internal class LocalDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), LocalDatabase {
  /**
   * All three query objects wrap the driver given to the constructor, the same one TransacterImpl
   * uses for transactions.
   */
  public override val localCacheQueries: LocalCacheQueries = LocalCacheQueries(driver)

  public override val localOutboxQueries: LocalOutboxQueries = LocalOutboxQueries(driver)

  public override val localUploadsQueries: LocalUploadsQueries = LocalUploadsQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // create already produces this version, including the outbox columns and the stale table that
    // the migrations add, so a fresh database needs no migration steps.
    public override val version: Long
      get() = 3

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE kv (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE cache_list (
          |    kind TEXT NOT NULL PRIMARY KEY,
          |    json TEXT NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE cache_thread (
          |    view_key TEXT NOT NULL,
          |    thread_id INTEGER NOT NULL,
          |    position INTEGER NOT NULL,
          |    json TEXT NOT NULL,
          |    PRIMARY KEY (view_key, thread_id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE cache_thread_detail (
          |    thread_id INTEGER NOT NULL PRIMARY KEY,
          |    json TEXT NOT NULL,
          |    fetched_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The table holds only thread ids, and the primary key allows at most one row per thread.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS cache_thread_stale (
          |    thread_id INTEGER NOT NULL PRIMARY KEY
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE local_draft (
          |    client_uuid TEXT NOT NULL PRIMARY KEY,
          |    account_id INTEGER,
          |    thread_id INTEGER,
          |    payload_json TEXT NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    synced INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE local_outbox (
          |    client_uuid TEXT NOT NULL PRIMARY KEY,
          |    account_id INTEGER NOT NULL,
          |    thread_id INTEGER,
          |    payload_json TEXT NOT NULL,
          |    status TEXT NOT NULL DEFAULT 'queued',
          |    server_status TEXT,
          |    error TEXT,
          |    attempts INTEGER NOT NULL DEFAULT 0,
          |    next_attempt_at INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    sent_message_id TEXT,
          |    delivery_status TEXT,
          |    delivery_detail TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE local_uploads (
          |    local_id TEXT NOT NULL PRIMARY KEY,
          |    owner_uuid TEXT NOT NULL,
          |    local_path TEXT NOT NULL,
          |    filename TEXT NOT NULL,
          |    mime TEXT NOT NULL,
          |    size INTEGER NOT NULL,
          |    sha256 TEXT NOT NULL,
          |    upload_id INTEGER,
          |    chunk_size INTEGER NOT NULL DEFAULT 4194304,
          |    received_bytes INTEGER NOT NULL DEFAULT 0,
          |    status TEXT NOT NULL DEFAULT 'pending',
          |    error TEXT,
          |    attempts INTEGER NOT NULL DEFAULT 0,
          |    next_attempt_at INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Speeds up queries that filter local_uploads by owner_uuid.
      driver.execute(null, """
          |CREATE INDEX local_uploads_owner ON local_uploads(owner_uuid)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Runs each step whose target version lies in (oldVersion, newVersion]. For example, old=1 and
    // new=3 runs both blocks, while old=2 and new=3 runs only the second.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ) {
      // SQLite fails on ADD COLUMN for a column that already exists, so this block must not run
      // against a database already at version 2 or later.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """ALTER TABLE local_outbox ADD COLUMN sent_message_id TEXT""", 0)
        driver.execute(null, """ALTER TABLE local_outbox ADD COLUMN delivery_status TEXT""", 0)
        driver.execute(null, """ALTER TABLE local_outbox ADD COLUMN delivery_detail TEXT""", 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        // IF NOT EXISTS makes this step harmless if the table is already present.
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS cache_thread_stale (
            |    thread_id INTEGER NOT NULL PRIMARY KEY
            |)
            """.trimMargin(), 0)
      }
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Trace with old=1, new=3 and one callback at afterVersion=1: the filter keeps it because
      // 1<=1<3, migrateInternal(1,2) adds the outbox columns, the callback runs on that version-2
      // schema, and lastVersion becomes 2. A callback at afterVersion=3 is dropped because 3 is
      // not below newVersion.
      callbacks
        .filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
        .sortedBy { it.afterVersion }
        .forEach { callback ->
          migrateInternal(driver, lastVersion, callback.afterVersion + 1)
          callback.block(driver)
          lastVersion = callback.afterVersion + 1
        }
      // Finishes the steps after the last callback, or runs every step when no callback was in
      // range.
      if (lastVersion < newVersion) migrateInternal(driver, lastVersion, newVersion)
      return QueryResult.Unit
    }
  }
}
