/*
 * Reads and writes a local cache in SQLite through a SqlDriver. The cache holds a key/value table,
 * cached lists by kind, ordered thread rows per view, per-thread detail JSON with a separate
 * stale-marker table, and locally saved drafts. Read methods return a Query whose listeners are
 * attached to the tables its SQL reads. Each write method runs one statement and then calls
 * notifyQueries with the table it changed, so live queries on that table re-run. Detail freshness
 * spans two tables: detailPut stores the JSON, the mark-stale calls add thread ids to
 * cache_thread_stale, detailFresh removes one, and detailGet joins them back into a json/stale
 * pair.
 */
package br.com.pritetec.inbox.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Transaction support comes from TransacterImpl. Each method below runs its statement directly on
 * the driver, so several writes are only atomic when the caller wraps them in one transaction.
 */
public class LocalCacheQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps the value column of each row matching the key. The !! makes a NULL value stored under
   * that key throw when mapped.
   */
  public fun kvGet(key: String): Query<String> = KvGetQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads cached list JSON for a kind. Listeners re-run it whenever listPut or listsClearAll
   * notifies cache_list.
   */
  public fun listGet(kind: String): Query<String> = ListGetQuery(kind) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Yields one view's thread JSON sorted by position ascending, so rows come back in the order
   * given by putThread's position argument, not in insertion order.
   */
  public fun threadsByView(view_key: String): Query<String> = ThreadsByViewQuery(view_key) { cursor
    ->
    cursor.getString(0)!!
  }

  /**
   * This query takes no parameter, so a plain Query is built inline from its table, label and SQL.
   * DISTINCT collapses a view key that holds several threads into a single result.
   */
  public fun viewKeys(): Query<String> = Query(94221967, arrayOf("cache_thread"), driver,
      "LocalCache.sq", "viewKeys", "SELECT DISTINCT view_key FROM cache_thread") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Lists the view keys of every cached thread row that carries this thread id, one entry per
   * matching row.
   */
  public fun viewKeysWithThread(thread_id: Long): Query<String> =
      ViewKeysWithThreadQuery(thread_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The mapper receives the detail JSON and a stale flag. Column 1 comes from an EXISTS subquery
   * yielding 1 or 0 and is read as a Boolean, so a thread with a row in cache_thread_stale maps to
   * stale = true.
   */
  public fun <T : Any> detailGet(thread_id: Long, mapper: (json: String, stale: Boolean) -> T):
      Query<T> = DetailGetQuery(thread_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBoolean(1)!!
    )
  }

  /**
   * Packs the same json/stale pair into DetailGet.
   */
  public fun detailGet(thread_id: Long): Query<DetailGet> = detailGet(thread_id) { json, stale ->
    DetailGet(
      json,
      stale
    )
  }

  /**
   * Column indexes 0 to 5 follow the SELECT list in DraftGetQuery. account_id and thread_id are
   * read without !! because they may be NULL, while the other four columns throw if NULL.
   */
  public fun <T : Any> draftGet(client_uuid: String, mapper: (
    client_uuid: String,
    account_id: Long?,
    thread_id: Long?,
    payload_json: String,
    updated_at: Long,
    synced: Long,
  ) -> T): Query<T> = DraftGetQuery(client_uuid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * Builds a Local_draft from each row. The trailing underscore on client_uuid_ keeps the lambda
   * parameter from shadowing the function parameter of the same name.
   */
  public fun draftGet(client_uuid: String): Query<Local_draft> = draftGet(client_uuid) {
      client_uuid_, account_id, thread_id, payload_json, updated_at, synced ->
    Local_draft(
      client_uuid_,
      account_id,
      thread_id,
      payload_json,
      updated_at,
      synced
    )
  }

  /**
   * Accepts a null thread_id, which DraftByThreadQuery matches with IS instead of =. The query
   * returns only the newest matching draft by updated_at.
   */
  public fun <T : Any> draftByThread(thread_id: Long?, mapper: (
    client_uuid: String,
    account_id: Long?,
    thread_id: Long?,
    payload_json: String,
    updated_at: Long,
    synced: Long,
  ) -> T): Query<T> = DraftByThreadQuery(thread_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun draftByThread(thread_id: Long?): Query<Local_draft> = draftByThread(thread_id) {
      client_uuid, account_id, thread_id_, payload_json, updated_at, synced ->
    Local_draft(
      client_uuid,
      account_id,
      thread_id_,
      payload_json,
      updated_at,
      synced
    )
  }

  /**
   * Returns every draft, newest updated_at first.
   */
  public fun <T : Any> draftsAll(mapper: (
    client_uuid: String,
    account_id: Long?,
    thread_id: Long?,
    payload_json: String,
    updated_at: Long,
    synced: Long,
  ) -> T): Query<T> = Query(-102768711, arrayOf("local_draft"), driver, "LocalCache.sq",
      "draftsAll",
      "SELECT local_draft.client_uuid, local_draft.account_id, local_draft.thread_id, local_draft.payload_json, local_draft.updated_at, local_draft.synced FROM local_draft ORDER BY updated_at DESC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun draftsAll(): Query<Local_draft> = draftsAll { client_uuid, account_id, thread_id,
      payload_json, updated_at, synced ->
    Local_draft(
      client_uuid,
      account_id,
      thread_id,
      payload_json,
      updated_at,
      synced
    )
  }

  /**
   * Only drafts whose synced column is exactly 0 count as unsynced. draftPut stores any Long
   * given, while draftMarkSynced writes 1.
   */
  public fun <T : Any> draftsUnsynced(mapper: (
    client_uuid: String,
    account_id: Long?,
    thread_id: Long?,
    payload_json: String,
    updated_at: Long,
    synced: Long,
  ) -> T): Query<T> = Query(-1206481605, arrayOf("local_draft"), driver, "LocalCache.sq",
      "draftsUnsynced",
      "SELECT local_draft.client_uuid, local_draft.account_id, local_draft.thread_id, local_draft.payload_json, local_draft.updated_at, local_draft.synced FROM local_draft WHERE synced = 0")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun draftsUnsynced(): Query<Local_draft> = draftsUnsynced { client_uuid, account_id,
      thread_id, payload_json, updated_at, synced ->
    Local_draft(
      client_uuid,
      account_id,
      thread_id,
      payload_json,
      updated_at,
      synced
    )
  }

  /**
   * INSERT OR REPLACE replaces a row that conflicts with a table constraint instead of failing.
   * Writing key "a" twice therefore leaves only the second value when key is constrained.
   */
  public fun kvPut(key: String, value_: String): QueryResult<Long> {
    val result = driver.execute(-1299821298, """INSERT OR REPLACE INTO kv (key, value) VALUES (?, ?)""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
          bindString(parameterIndex++, value_)
        }
    // Notifying "kv" after the statement makes any live kvGet re-run. Every write below follows
    // this pattern, naming only the table its statement touched.
    notifyQueries(-1299821298) { emit ->

      emit("kv")
    }
    return result
  }

  public fun kvDelete(key: String): QueryResult<Long> {
    val result = driver.execute(90388300, """DELETE FROM kv WHERE key = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
        }
    notifyQueries(90388300) { emit ->

      emit("kv")
    }
    return result
  }

  /**
   * Replaces a conflicting cached list row. updated_at is stored exactly as passed and is never
   * compared with the previous value.
   */
  public fun listPut(
    kind: String,
    json: String,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1254803067, """INSERT OR REPLACE INTO cache_list (kind, json, updated_at) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, kind)
          bindString(parameterIndex++, json)
          bindLong(parameterIndex++, updated_at)
        }
    notifyQueries(1254803067) { emit ->

      emit("cache_list")
    }
    return result
  }

  /**
   * Removes every thread row of one view, leaving other views and the detail cache untouched.
   */
  public fun clearView(view_key: String): QueryResult<Long> {
    val result = driver.execute(-1053012740, """DELETE FROM cache_thread WHERE view_key = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, view_key)
        }
    notifyQueries(-1053012740) { emit ->

      emit("cache_thread")
    }
    return result
  }

  /**
   * position is stored as given and is the key threadsByView sorts on. A conflicting row is
   * replaced; rows of the view that do not conflict stay in place, and clearView is the call that
   * removes them.
   */
  public fun putThread(
    view_key: String,
    thread_id: Long,
    position: Long,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(-227623837, """INSERT OR REPLACE INTO cache_thread (view_key, thread_id, position, json) VALUES (?, ?, ?, ?)""", 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, view_key)
          bindLong(parameterIndex++, thread_id)
          bindLong(parameterIndex++, position)
          bindString(parameterIndex++, json)
        }
    notifyQueries(-227623837) { emit ->

      emit("cache_thread")
    }
    return result
  }

  /**
   * Drops the thread from every view in one statement. Its detail and stale rows live in other
   * tables and remain until detailDelete or the trim calls remove them.
   */
  public fun deleteThreadEverywhere(thread_id: Long): QueryResult<Long> {
    val result = driver.execute(729801207, """DELETE FROM cache_thread WHERE thread_id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, thread_id)
        }
    notifyQueries(729801207) { emit ->

      emit("cache_thread")
    }
    return result
  }

  /**
   * Removes only the detail JSON. A stale marker for the same thread survives until detailFresh or
   * staleTrim deletes it.
   */
  public fun detailDelete(thread_id: Long): QueryResult<Long> {
    val result = driver.execute(-205987150, """DELETE FROM cache_thread_detail WHERE thread_id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, thread_id)
        }
    notifyQueries(-205987150) { emit ->

      emit("cache_thread_detail")
    }
    return result
  }

  /**
   * Replaces a conflicting detail row with new JSON and fetched_at. It leaves cache_thread_stale
   * alone, so detailGet keeps reporting stale until detailFresh runs.
   */
  public fun detailPut(
    thread_id: Long?,
    json: String,
    fetched_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1755264152, """INSERT OR REPLACE INTO cache_thread_detail (thread_id, json, fetched_at) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, thread_id)
          bindString(parameterIndex++, json)
          bindLong(parameterIndex++, fetched_at)
        }
    notifyQueries(-1755264152) { emit ->

      emit("cache_thread_detail")
    }
    return result
  }

  /**
   * Deleting the marker is what turns detailGet's stale flag back to false. Notifying
   * cache_thread_stale re-runs DetailGetQuery, because that query listens on this table too.
   */
  public fun detailFresh(thread_id: Long): QueryResult<Long> {
    val result = driver.execute(1103961927, """DELETE FROM cache_thread_stale WHERE thread_id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, thread_id)
        }
    notifyQueries(1103961927) { emit ->

      emit("cache_thread_stale")
    }
    return result
  }

  /**
   * Changes only the json column and keeps fetched_at, so detailTrim's ordering is unaffected. A
   * thread with no detail row updates nothing.
   */
  public fun detailUpdateJson(json: String, thread_id: Long): QueryResult<Long> {
    val result = driver.execute(1469484760, """UPDATE cache_thread_detail SET json = ? WHERE thread_id = ?""", 2)
        {
          var parameterIndex = 0
          bindString(parameterIndex++, json)
          bindLong(parameterIndex++, thread_id)
        }
    notifyQueries(1469484760) { emit ->

      emit("cache_thread_detail")
    }
    return result
  }

  /**
   * Thread ids come from a SELECT on cache_thread_detail, so a marker is inserted only when the
   * thread has a detail row; otherwise nothing is inserted.
   */
  public fun detailMarkStale(thread_id: Long?): QueryResult<Long> {
    // "= NULL" never matches in SQL, so a null thread_id switches the comparison to IS. OR IGNORE
    // skips rows that would break a constraint, so marking the same thread twice does not fail.
    val result = driver.execute(null, """INSERT OR IGNORE INTO cache_thread_stale (thread_id) SELECT thread_id FROM cache_thread_detail WHERE thread_id """ + "${if (thread_id == null) "IS" else "="} ?", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, thread_id)
        }
    notifyQueries(353482341) { emit ->

      emit("cache_thread_stale")
    }
    return result
  }

  /**
   * Copies every detail thread id into the stale table in one statement, ignoring rows that would
   * conflict.
   */
  public fun detailMarkAllStale(): QueryResult<Long> {
    val result = driver.execute(-190922708, """INSERT OR IGNORE INTO cache_thread_stale (thread_id) SELECT thread_id FROM cache_thread_detail""", 0)
    notifyQueries(-190922708) { emit ->

      emit("cache_thread_stale")
    }
    return result
  }

  /**
   * Empties the detail table but leaves cache_thread_stale as is. staleTrim or staleClearAll
   * removes the orphaned markers.
   */
  public fun detailClearAll(): QueryResult<Long> {
    val result = driver.execute(-414596261, """DELETE FROM cache_thread_detail""", 0)
    notifyQueries(-414596261) { emit ->

      emit("cache_thread_detail")
    }
    return result
  }

  public fun staleClearAll(): QueryResult<Long> {
    val result = driver.execute(-1310090185, """DELETE FROM cache_thread_stale""", 0)
    notifyQueries(-1310090185) { emit ->

      emit("cache_thread_stale")
    }
    return result
  }

  /**
   * Deletes markers whose thread no longer has a detail row, such as those left behind by
   * detailTrim, detailDelete or detailClearAll.
   */
  public fun staleTrim(): QueryResult<Long> {
    val result = driver.execute(-2097082939, """DELETE FROM cache_thread_stale WHERE thread_id NOT IN (SELECT thread_id FROM cache_thread_detail)""", 0)
    notifyQueries(-2097082939) { emit ->

      emit("cache_thread_stale")
    }
    return result
  }

  /**
   * WHERE 0 is false for every row, so the statement deletes nothing. The call still executes a
   * write statement on cache_thread_stale and notifies that table's listeners.
   */
  public fun beginWrite(): QueryResult<Long> {
    val result = driver.execute(-732436596, """DELETE FROM cache_thread_stale WHERE 0""", 0)
    notifyQueries(-732436596) { emit ->

      emit("cache_thread_stale")
    }
    return result
  }

  /**
   * Empties every view at once; detail and stale rows are untouched.
   */
  public fun threadsClearAll(): QueryResult<Long> {
    val result = driver.execute(-543700537, """DELETE FROM cache_thread""", 0)
    notifyQueries(-543700537) { emit ->

      emit("cache_thread")
    }
    return result
  }

  public fun listsClearAll(): QueryResult<Long> {
    val result = driver.execute(231768115, """DELETE FROM cache_list""", 0)
    notifyQueries(231768115) { emit ->

      emit("cache_list")
    }
    return result
  }

  /**
   * Keeps the `value` detail rows with the latest fetched_at and deletes the rest. With 60 rows
   * and value 50, the 10 oldest go; value 0 empties the table, and a negative LIMIT means no limit
   * in SQLite, so nothing is deleted. Stale markers are not trimmed here.
   */
  public fun detailTrim(`value`: Long): QueryResult<Long> {
    val result = driver.execute(1421502185, """DELETE FROM cache_thread_detail WHERE thread_id NOT IN (
        |    SELECT thread_id FROM cache_thread_detail ORDER BY fetched_at DESC LIMIT ?
        |)""".trimMargin(), 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, value)
        }
    notifyQueries(1421502185) { emit ->

      emit("cache_thread_detail")
    }
    return result
  }

  /**
   * Saves a whole draft row, replacing a conflicting one. The caller supplies updated_at and
   * synced, so re-saving an edited draft with synced 0 puts it back into draftsUnsynced.
   */
  public fun draftPut(
    client_uuid: String,
    account_id: Long?,
    thread_id: Long?,
    payload_json: String,
    updated_at: Long,
    synced: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1943009788, """
        |INSERT OR REPLACE INTO local_draft (client_uuid, account_id, thread_id, payload_json, updated_at, synced)
        |VALUES (?, ?, ?, ?, ?, ?)""".trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, client_uuid)
          bindLong(parameterIndex++, account_id)
          bindLong(parameterIndex++, thread_id)
          bindString(parameterIndex++, payload_json)
          bindLong(parameterIndex++, updated_at)
          bindLong(parameterIndex++, synced)
        }
    notifyQueries(-1943009788) { emit ->

      emit("local_draft")
    }
    return result
  }

  /**
   * Matching on updated_at as well as client_uuid flags only that exact saved version. If a draft
   * saved at 100 is re-saved at 200, a call passing 100 matches no row and the draft stays
   * unsynced.
   */
  public fun draftMarkSynced(client_uuid: String, updated_at: Long): QueryResult<Long> {
    val result = driver.execute(-1289473774, """UPDATE local_draft SET synced = 1 WHERE client_uuid = ? AND updated_at = ?""",
        2) {
          var parameterIndex = 0
          bindString(parameterIndex++, client_uuid)
          bindLong(parameterIndex++, updated_at)
        }
    notifyQueries(-1289473774) { emit ->

      emit("local_draft")
    }
    return result
  }

  /**
   * Removes the draft with this client_uuid; an unknown id deletes nothing.
   */
  public fun draftDelete(client_uuid: String): QueryResult<Long> {
    val result = driver.execute(-1288809834, """DELETE FROM local_draft WHERE client_uuid = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, client_uuid)
        }
    notifyQueries(-1288809834) { emit ->

      emit("local_draft")
    }
    return result
  }

  /**
   * Each inner query class keeps its bind parameter and registers listeners on exactly the tables
   * its SELECT reads. Only writes that notify those tables make it re-run.
   */
  private inner class KvGetQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("kv", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("kv", listener = listener)
    }

    /**
     * Binds key into the single placeholder; parameter indexes start at 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1299830443, """SELECT value FROM kv WHERE key = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, key)
    }

    override fun toString(): String = "LocalCache.sq:kvGet"
  }

  private inner class ListGetQuery<out T : Any>(
    public val kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cache_list", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cache_list", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1254793922, """SELECT json FROM cache_list WHERE kind = ?""", mapper, 1)
        {
      var parameterIndex = 0
      bindString(parameterIndex++, kind)
    }

    override fun toString(): String = "LocalCache.sq:listGet"
  }

  private inner class ThreadsByViewQuery<out T : Any>(
    public val view_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cache_thread", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cache_thread", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1005337073, """SELECT json FROM cache_thread WHERE view_key = ? ORDER BY position""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, view_key)
    }

    override fun toString(): String = "LocalCache.sq:threadsByView"
  }

  private inner class ViewKeysWithThreadQuery<out T : Any>(
    public val thread_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cache_thread", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cache_thread", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(571435615, """SELECT view_key FROM cache_thread WHERE thread_id = ?""", mapper, 1)
        {
      var parameterIndex = 0
      bindLong(parameterIndex++, thread_id)
    }

    override fun toString(): String = "LocalCache.sq:viewKeysWithThread"
  }

  /**
   * Listens on both cache_thread_detail and cache_thread_stale because its stale column depends on
   * the stale table. A detailFresh or mark-stale call therefore refreshes an observed detail even
   * when the JSON is unchanged.
   */
  private inner class DetailGetQuery<out T : Any>(
    public val thread_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cache_thread_detail", "cache_thread_stale", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cache_thread_detail", "cache_thread_stale", listener = listener)
    }

    /**
     * The EXISTS subquery yields 1 when any stale row shares the thread_id and 0 otherwise. A
     * thread with no detail row returns no row at all rather than a stale flag.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1755273297, """
    |SELECT d.json, EXISTS (SELECT 1 FROM cache_thread_stale s WHERE s.thread_id = d.thread_id) AS stale
    |FROM cache_thread_detail d WHERE d.thread_id = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, thread_id)
    }

    override fun toString(): String = "LocalCache.sq:detailGet"
  }

  private inner class DraftGetQuery<out T : Any>(
    public val client_uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("local_draft", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("local_draft", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1943018933, """SELECT local_draft.client_uuid, local_draft.account_id, local_draft.thread_id, local_draft.payload_json, local_draft.updated_at, local_draft.synced FROM local_draft WHERE client_uuid = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, client_uuid)
    }

    override fun toString(): String = "LocalCache.sq:draftGet"
  }

  /**
   * Holds a nullable thread_id. The SQL text is chosen at execute time depending on whether it is
   * null.
   */
  private inner class DraftByThreadQuery<out T : Any>(
    public val thread_id: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("local_draft", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("local_draft", listener = listener)
    }

    /**
     * For thread_id 42 the text ends "thread_id = ? ORDER BY updated_at DESC LIMIT 1", and for
     * null it ends with "IS ?", which matches drafts with no thread. LIMIT 1 keeps only the most
     * recently updated match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT local_draft.client_uuid, local_draft.account_id, local_draft.thread_id, local_draft.payload_json, local_draft.updated_at, local_draft.synced FROM local_draft WHERE thread_id """.trimMargin() +
        "${if (thread_id == null) "IS" else "="} ? ORDER BY updated_at DESC LIMIT 1", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, thread_id)
    }

    override fun toString(): String = "LocalCache.sq:draftByThread"
  }
}
