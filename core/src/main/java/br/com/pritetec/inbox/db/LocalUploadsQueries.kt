/*
 * Wraps the local_uploads table of a SQLDelight database. Four read methods return Query objects
 * that map the fifteen columns of each row, in one fixed order, either through a caller's lambda
 * or into Local_uploads. The write methods run a single INSERT, UPDATE or DELETE through the
 * inherited SqlDriver and then call notifyQueries with the name local_uploads. Every Query here
 * listens on that same table name, so a live query re-runs after any change made through this
 * class. markFailed and retry set a fixed status of 'failed' or 'pending', while setServerUpload
 * and setOffset take the status as a string argument.
 */
package br.com.pritetec.inbox.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Keeps no state beyond the driver it passes to TransacterImpl. The methods reach that driver
 * through the inherited property, so several calls can be grouped in the base class's transaction
 * blocks.
 */
class LocalUploadsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Looks up rows whose local_id matches, through GetQuery. The lambda receives the columns in
   * SELECT order, from index 0 (local_id) to 14 (created_at). Only upload_id (7) and error (11)
   * may be null. A NULL in any other column makes the matching !! throw NullPointerException while
   * the row is mapped.
   */
  public fun <T : Any> get(local_id: String, mapper: (
    local_id: String,
    owner_uuid: String,
    local_path: String,
    filename: String,
    mime: String,
    size: Long,
    sha256: String,
    upload_id: Long?,
    chunk_size: Long,
    received_bytes: Long,
    status: String,
    error: String?,
    attempts: Long,
    next_attempt_at: Long,
    created_at: Long,
  ) -> T): Query<T> = GetQuery(local_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * Performs the same lookup and copies every column, in order, into a Local_uploads. The trailing
   * underscore on local_id_ only keeps the lambda parameter from shadowing the method's own
   * local_id.
   */
  public fun get(local_id: String): Query<Local_uploads> = get(local_id) { local_id_, owner_uuid,
      local_path, filename, mime, size, sha256, upload_id, chunk_size, received_bytes, status,
      error, attempts, next_attempt_at, created_at ->
    Local_uploads(
      local_id_,
      owner_uuid,
      local_path,
      filename,
      mime,
      size,
      sha256,
      upload_id,
      chunk_size,
      received_bytes,
      status,
      error,
      attempts,
      next_attempt_at,
      created_at
    )
  }

  /**
   * Returns the rows of one owner_uuid, oldest created_at first, with the same column order and
   * null rules as get.
   */
  public fun <T : Any> byOwner(owner_uuid: String, mapper: (
    local_id: String,
    owner_uuid: String,
    local_path: String,
    filename: String,
    mime: String,
    size: Long,
    sha256: String,
    upload_id: Long?,
    chunk_size: Long,
    received_bytes: Long,
    status: String,
    error: String?,
    attempts: Long,
    next_attempt_at: Long,
    created_at: Long,
  ) -> T): Query<T> = ByOwnerQuery(owner_uuid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * Performs the same owner lookup with each row built into a Local_uploads.
   */
  public fun byOwner(owner_uuid: String): Query<Local_uploads> = byOwner(owner_uuid) { local_id,
      owner_uuid_, local_path, filename, mime, size, sha256, upload_id, chunk_size, received_bytes,
      status, error, attempts, next_attempt_at, created_at ->
    Local_uploads(
      local_id,
      owner_uuid_,
      local_path,
      filename,
      mime,
      size,
      sha256,
      upload_id,
      chunk_size,
      received_bytes,
      status,
      error,
      attempts,
      next_attempt_at,
      created_at
    )
  }

  /**
   * Selects rows whose status is exactly the string 'pending', sorted by created_at ascending.
   * next_attempt_at is returned but not compared with any time in this query. Because nothing is
   * bound, the base Query constructor with the table list local_uploads is enough and no inner
   * class is needed.
   */
  public fun <T : Any> pending(mapper: (
    local_id: String,
    owner_uuid: String,
    local_path: String,
    filename: String,
    mime: String,
    size: Long,
    sha256: String,
    upload_id: Long?,
    chunk_size: Long,
    received_bytes: Long,
    status: String,
    error: String?,
    attempts: Long,
    next_attempt_at: Long,
    created_at: Long,
  ) -> T): Query<T> = Query(59229937, arrayOf("local_uploads"), driver, "LocalUploads.sq",
      "pending",
      "SELECT local_uploads.local_id, local_uploads.owner_uuid, local_uploads.local_path, local_uploads.filename, local_uploads.mime, local_uploads.size, local_uploads.sha256, local_uploads.upload_id, local_uploads.chunk_size, local_uploads.received_bytes, local_uploads.status, local_uploads.error, local_uploads.attempts, local_uploads.next_attempt_at, local_uploads.created_at FROM local_uploads WHERE status = 'pending' ORDER BY created_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * Returns the pending rows as Local_uploads, in the same created_at order.
   */
  public fun pending(): Query<Local_uploads> = pending { local_id, owner_uuid, local_path, filename,
      mime, size, sha256, upload_id, chunk_size, received_bytes, status, error, attempts,
      next_attempt_at, created_at ->
    Local_uploads(
      local_id,
      owner_uuid,
      local_path,
      filename,
      mime,
      size,
      sha256,
      upload_id,
      chunk_size,
      received_bytes,
      status,
      error,
      attempts,
      next_attempt_at,
      created_at
    )
  }

  /**
   * Selects every row regardless of status, oldest created_at first, with no filter or parameters.
   */
  public fun <T : Any> all(mapper: (
    local_id: String,
    owner_uuid: String,
    local_path: String,
    filename: String,
    mime: String,
    size: Long,
    sha256: String,
    upload_id: Long?,
    chunk_size: Long,
    received_bytes: Long,
    status: String,
    error: String?,
    attempts: Long,
    next_attempt_at: Long,
    created_at: Long,
  ) -> T): Query<T> = Query(-472812549, arrayOf("local_uploads"), driver, "LocalUploads.sq", "all",
      "SELECT local_uploads.local_id, local_uploads.owner_uuid, local_uploads.local_path, local_uploads.filename, local_uploads.mime, local_uploads.size, local_uploads.sha256, local_uploads.upload_id, local_uploads.chunk_size, local_uploads.received_bytes, local_uploads.status, local_uploads.error, local_uploads.attempts, local_uploads.next_attempt_at, local_uploads.created_at FROM local_uploads ORDER BY created_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * Returns all rows as Local_uploads, keeping the created_at order of the query.
   */
  public fun all(): Query<Local_uploads> = all { local_id, owner_uuid, local_path, filename, mime,
      size, sha256, upload_id, chunk_size, received_bytes, status, error, attempts, next_attempt_at,
      created_at ->
    Local_uploads(
      local_id,
      owner_uuid,
      local_path,
      filename,
      mime,
      size,
      sha256,
      upload_id,
      chunk_size,
      received_bytes,
      status,
      error,
      attempts,
      next_attempt_at,
      created_at
    )
  }

  /**
   * Adds a row with only these eight columns bound, at indices 0 to 7, matching the eight
   * placeholders in order. upload_id, chunk_size, received_bytes, status, error, attempts and
   * next_attempt_at are not set here, so their values come from the table definition.
   */
  public fun insert(
    local_id: String,
    owner_uuid: String,
    local_path: String,
    filename: String,
    mime: String,
    size: Long,
    sha256: String,
    created_at: Long,
  ): QueryResult<Long> {
    // trimMargin strips the leading bars and indentation, so the driver receives plain two-line
    // SQL.
    val result = driver.execute(-2129694177,
        """
        |INSERT INTO local_uploads (local_id, owner_uuid, local_path, filename, mime, size, sha256, created_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, local_id)
    bindString(1, owner_uuid)
    bindString(2, local_path)
    bindString(3, filename)
    bindString(4, mime)
    bindLong(5, size)
    bindString(6, sha256)
    bindLong(7, created_at)
        }
    // Tells every listener on local_uploads to refresh, which includes the Query objects returned
    // by get, byOwner, pending and all.
    notifyQueries(-2129694177) { emit ->
      emit("local_uploads")
    }
    return result
  }

  /**
   * Records the server-side upload state for one local_id. Arguments are bound in the order of the
   * SQL placeholders, so local_id comes last, and a null upload_id is stored as SQL NULL.
   */
  public fun setServerUpload(
    upload_id: Long?,
    chunk_size: Long,
    received_bytes: Long,
    status: String,
    local_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-2147337216,
        """
        |UPDATE local_uploads SET upload_id = ?, chunk_size = ?, received_bytes = ?, status = ? WHERE local_id = ?
        """.trimMargin(), 5) {
          bindLong(0, upload_id)
    bindLong(1, chunk_size)
    bindLong(2, received_bytes)
    bindString(3, status)
    bindString(4, local_id)
        }
    notifyQueries(-2147337216) { emit ->
      emit("local_uploads")
    }
    return result
  }

  /**
   * Advances progress and clears the retry state in the same statement. For example,
   * received_bytes 4096 with status 'pending' stores 4096, sets error to NULL and sets attempts
   * and next_attempt_at to 0, so a later failure starts counting from zero.
   */
  public fun setOffset(
    received_bytes: Long,
    status: String,
    local_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(383847023,
        """
        |UPDATE local_uploads SET received_bytes = ?, status = ?, error = NULL, attempts = 0, next_attempt_at = 0 WHERE local_id = ?
        """.trimMargin(), 3) {
          bindLong(0, received_bytes)
    bindString(1, status)
    bindString(2, local_id)
        }
    notifyQueries(383847023) { emit ->
      emit("local_uploads")
    }
    return result
  }

  /**
   * Increments attempts inside SQL, so a row at 2 ends at 3 without the caller reading it first.
   * next_attempt_at is stored as given, and status is left unchanged, so a pending row still
   * appears in pending.
   */
  public fun scheduleRetry(
    next_attempt_at: Long,
    error: String?,
    local_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1085671381,
        """
        |UPDATE local_uploads SET attempts = attempts + 1, next_attempt_at = ?, error = ? WHERE local_id = ?
        """.trimMargin(), 3) {
          bindLong(0, next_attempt_at)
    bindString(1, error)
    bindString(2, local_id)
        }
    notifyQueries(-1085671381) { emit ->
      emit("local_uploads")
    }
    return result
  }

  /**
   * Setting status to 'failed' removes the row from pending. attempts and next_attempt_at keep
   * their last values, and error is stored as given, possibly NULL.
   */
  public fun markFailed(error: String?, local_id: String): QueryResult<Long> {
    val result = driver.execute(2096891344,
        """
        |UPDATE local_uploads SET status = 'failed', error = ? WHERE local_id = ?
        """.trimMargin(), 2) {
          bindString(0, error)
    bindString(1, local_id)
        }
    notifyQueries(2096891344) { emit ->
      emit("local_uploads")
    }
    return result
  }

  /**
   * Puts a row back to 'pending' with error cleared and attempts and next_attempt_at set to 0.
   * upload_id and received_bytes are not touched, so any progress already recorded is kept.
   */
  public fun retry(local_id: String): QueryResult<Long> {
    val result = driver.execute(909176450,
        """
        |UPDATE local_uploads SET status = 'pending', error = NULL, attempts = 0, next_attempt_at = 0 WHERE local_id = ?
        """.trimMargin(), 1) {
          bindString(0, local_id)
        }
    notifyQueries(909176450) { emit ->
      emit("local_uploads")
    }
    return result
  }

  /**
   * Drops the link to the server upload by setting upload_id to NULL and received_bytes to 0.
   * status, chunk_size and the retry fields stay as they were.
   */
  public fun resetServerUpload(local_id: String): QueryResult<Long> {
    val result = driver.execute(1626354413,
        """
        |UPDATE local_uploads SET upload_id = NULL, received_bytes = 0 WHERE local_id = ?
        """.trimMargin(), 1) {
          bindString(0, local_id)
        }
    notifyQueries(1626354413) { emit ->
      emit("local_uploads")
    }
    return result
  }

  /**
   * Removes the row for local_id. If no row matches, nothing changes, but listeners are still
   * notified because notifyQueries runs without checking the result.
   */
  public fun delete(local_id: String): QueryResult<Long> {
    val result = driver.execute(2013607185, """DELETE FROM local_uploads WHERE local_id = ?""", 1) {
          bindString(0, local_id)
        }
    notifyQueries(2013607185) { emit ->
      emit("local_uploads")
    }
    return result
  }

  /**
   * Reassigns every row of one owner to another. The first argument is the new owner and
   * owner_uuid_ is the current one, so moveOwner("b", "a") turns all rows owned by "a" into rows
   * owned by "b".
   */
  public fun moveOwner(owner_uuid: String, owner_uuid_: String): QueryResult<Long> {
    val result = driver.execute(976015420,
        """
        |UPDATE local_uploads SET owner_uuid = ? WHERE owner_uuid = ?
        """.trimMargin(), 2) {
          bindString(0, owner_uuid)
    bindString(1, owner_uuid_)
        }
    notifyQueries(976015420) { emit ->
      emit("local_uploads")
    }
    return result
  }

  /**
   * Holds local_id so that each re-execution binds the same id. Listener registration goes to the
   * driver under local_uploads, so the notifications sent by the write methods reach this query.
   */
  private inner class GetQuery<out T : Any>(
    public val local_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("local_uploads", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("local_uploads", listener = listener)
    }

    /**
     * Binds the single parameter at index 0. The mapper given here comes from the Query base class
     * when results are read, and that base mapper applies the row lambda passed to the
     * constructor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-472806992,
        """SELECT local_uploads.local_id, local_uploads.owner_uuid, local_uploads.local_path, local_uploads.filename, local_uploads.mime, local_uploads.size, local_uploads.sha256, local_uploads.upload_id, local_uploads.chunk_size, local_uploads.received_bytes, local_uploads.status, local_uploads.error, local_uploads.attempts, local_uploads.next_attempt_at, local_uploads.created_at FROM local_uploads WHERE local_id = ?""",
        mapper, 1) {
      bindString(0, local_id)
    }

    override fun toString(): String = "LocalUploads.sq:get"
  }

  /**
   * Does for byOwner what GetQuery does for get, keeping owner_uuid for each re-execution.
   */
  private inner class ByOwnerQuery<out T : Any>(
    public val owner_uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("local_uploads", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("local_uploads", listener = listener)
    }

    /**
     * Uses the same column list as get, but filters on owner_uuid and orders by created_at, so a
     * refreshed result keeps the oldest-first order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1063604726,
        """SELECT local_uploads.local_id, local_uploads.owner_uuid, local_uploads.local_path, local_uploads.filename, local_uploads.mime, local_uploads.size, local_uploads.sha256, local_uploads.upload_id, local_uploads.chunk_size, local_uploads.received_bytes, local_uploads.status, local_uploads.error, local_uploads.attempts, local_uploads.next_attempt_at, local_uploads.created_at FROM local_uploads WHERE owner_uuid = ? ORDER BY created_at""",
        mapper, 1) {
      bindString(0, owner_uuid)
    }

    override fun toString(): String = "LocalUploads.sq:byOwner"
  }
}
