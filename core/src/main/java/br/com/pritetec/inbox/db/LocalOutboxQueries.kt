/*
 * Wraps the local_outbox SQLite table for a message outbox. It offers typed read queries that map
 * each row's fourteen columns, and write statements that move rows between the status values named
 * in their SQL. Rows enter through insert as queued, and the update and delete statements then
 * change status, retry counters and delivery fields. Every write ends with notifyQueries for
 * "local_outbox", and every read query listens on that table name, so a live Query re-runs after
 * any write made here. Each typed read has a mapper overload and a shorthand that builds
 * Local_outbox.
 */
package br.com.pritetec.inbox.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Statements run through the driver passed in, and TransacterImpl supplies the notifyQueries call
 * used after every write.
 */
public class LocalOutboxQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 13 follow the SELECT order in GetQuery. The !! reads sit on columns the
   * mapper declares non-null, so a NULL there throws, while thread_id, server_status, error and
   * the three delivery fields pass NULL through.
   */
  public fun <T : Any> get(client_uuid: String, mapper: (
    client_uuid: String,
    account_id: Long,
    thread_id: Long?,
    payload_json: String,
    status: String,
    server_status: String?,
    error: String?,
    attempts: Long,
    next_attempt_at: Long,
    created_at: Long,
    updated_at: Long,
    sent_message_id: String?,
    delivery_status: String?,
    delivery_detail: String?
  ) -> T): Query<T> = GetQuery(client_uuid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Shorthand that copies each column into Local_outbox in order; the lambda's first parameter is
   * named client_uuid_ so it stays apart from the function argument.
   */
  public fun get(client_uuid: String): Query<Local_outbox> = get(client_uuid) { client_uuid_,
      account_id, thread_id, payload_json, status, server_status, error, attempts, next_attempt_at,
      created_at, updated_at, sent_message_id, delivery_status, delivery_detail ->
    Local_outbox(
      client_uuid_,
      account_id,
      thread_id,
      payload_json,
      status,
      server_status,
      error,
      attempts,
      next_attempt_at,
      created_at,
      updated_at,
      sent_message_id,
      delivery_status,
      delivery_detail
    )
  }

  /**
   * Lists every row newest first (created_at DESC) with no status filter; the cursor mapping is
   * the same as in get.
   */
  public fun <T : Any> all(mapper: (
    client_uuid: String,
    account_id: Long,
    thread_id: Long?,
    payload_json: String,
    status: String,
    server_status: String?,
    error: String?,
    attempts: Long,
    next_attempt_at: Long,
    created_at: Long,
    updated_at: Long,
    sent_message_id: String?,
    delivery_status: String?,
    delivery_detail: String?
  ) -> T): Query<T> = Query(-954422276, arrayOf("local_outbox"), driver, "LocalOutbox.sq", "all",
      """
      |SELECT local_outbox.client_uuid, local_outbox.account_id, local_outbox.thread_id, local_outbox.payload_json, local_outbox.status, local_outbox.server_status, local_outbox.error, local_outbox.attempts, local_outbox.next_attempt_at, local_outbox.created_at, local_outbox.updated_at, local_outbox.sent_message_id, local_outbox.delivery_status, local_outbox.delivery_detail FROM local_outbox ORDER BY created_at DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Shorthand for all that builds a Local_outbox from each row.
   */
  public fun all(): Query<Local_outbox> = all { client_uuid, account_id, thread_id, payload_json,
      status, server_status, error, attempts, next_attempt_at, created_at, updated_at,
      sent_message_id, delivery_status, delivery_detail ->
    Local_outbox(
      client_uuid,
      account_id,
      thread_id,
      payload_json,
      status,
      server_status,
      error,
      attempts,
      next_attempt_at,
      created_at,
      updated_at,
      sent_message_id,
      delivery_status,
      delivery_detail
    )
  }

  /**
   * Returns rows still to be handled, with status queued or submitted, oldest first, so a caller
   * walking the list goes in creation order; failed and sent rows are left out.
   */
  public fun <T : Any> pending(mapper: (
    client_uuid: String,
    account_id: Long,
    thread_id: Long?,
    payload_json: String,
    status: String,
    server_status: String?,
    error: String?,
    attempts: Long,
    next_attempt_at: Long,
    created_at: Long,
    updated_at: Long,
    sent_message_id: String?,
    delivery_status: String?,
    delivery_detail: String?
  ) -> T): Query<T> = Query(1585780338, arrayOf("local_outbox"), driver, "LocalOutbox.sq",
      "pending",
      """
      |SELECT local_outbox.client_uuid, local_outbox.account_id, local_outbox.thread_id, local_outbox.payload_json, local_outbox.status, local_outbox.server_status, local_outbox.error, local_outbox.attempts, local_outbox.next_attempt_at, local_outbox.created_at, local_outbox.updated_at, local_outbox.sent_message_id, local_outbox.delivery_status, local_outbox.delivery_detail FROM local_outbox WHERE status IN ('queued', 'submitted') ORDER BY created_at
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Shorthand for pending that builds a Local_outbox from each row.
   */
  public fun pending(): Query<Local_outbox> = pending { client_uuid, account_id, thread_id,
      payload_json, status, server_status, error, attempts, next_attempt_at, created_at, updated_at,
      sent_message_id, delivery_status, delivery_detail ->
    Local_outbox(
      client_uuid,
      account_id,
      thread_id,
      payload_json,
      status,
      server_status,
      error,
      attempts,
      next_attempt_at,
      created_at,
      updated_at,
      sent_message_id,
      delivery_status,
      delivery_detail
    )
  }

  /**
   * The argument is a lower bound on updated_at that applies only to sent rows, while submitted
   * rows come back at any age; the filter is in ToResyncQuery.
   */
  public fun <T : Any> toResync(updated_at: Long, mapper: (
    client_uuid: String,
    account_id: Long,
    thread_id: Long?,
    payload_json: String,
    status: String,
    server_status: String?,
    error: String?,
    attempts: Long,
    next_attempt_at: Long,
    created_at: Long,
    updated_at: Long,
    sent_message_id: String?,
    delivery_status: String?,
    delivery_detail: String?
  ) -> T): Query<T> = ToResyncQuery(updated_at) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * The row's own updated_at is named updated_at_ to keep it apart from the cutoff argument.
   */
  public fun toResync(updated_at: Long): Query<Local_outbox> = toResync(updated_at) { client_uuid_,
      account_id, thread_id, payload_json, status, server_status, error, attempts, next_attempt_at,
      created_at, updated_at_, sent_message_id, delivery_status, delivery_detail ->
    Local_outbox(
      client_uuid_,
      account_id,
      thread_id,
      payload_json,
      status,
      server_status,
      error,
      attempts,
      next_attempt_at,
      created_at,
      updated_at_,
      sent_message_id,
      delivery_status,
      delivery_detail
    )
  }

  /**
   * Adds a row whose status is fixed to queued. Because of OR IGNORE, a row that breaks a table
   * constraint is skipped with a count of 0 instead of raising an error.
   */
  public fun insert(
    client_uuid: String,
    account_id: Long,
    thread_id: Long?,
    payload_json: String,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> = driver.execute(-279335298, """
      |INSERT OR IGNORE INTO local_outbox (client_uuid, account_id, thread_id, payload_json, status, created_at, updated_at)
      |VALUES (?, ?, ?, ?, 'queued', ?, ?)
      """.trimMargin(), 6) {
        bindString(0, client_uuid)
        bindLong(1, account_id)
        // bindLong takes a nullable value, so a row with no thread gets NULL in thread_id.
        bindLong(2, thread_id)
        bindString(3, payload_json)
        bindLong(4, created_at)
        bindLong(5, updated_at)
      }.also { notifyQueries(-279335298) { emit -> emit("local_outbox") } }

  /**
   * Sets any status without checking the current one and always clears the retry state by setting
   * attempts and next_attempt_at to 0. For example, a row with attempts 3 marked 'sent' ends with
   * attempts 0.
   */
  public fun markStatus(
    status: String,
    server_status: String?,
    error: String?,
    updated_at: Long,
    client_uuid: String,
  ): QueryResult<Long> = driver.execute(540685924, """
      |UPDATE local_outbox SET status = ?, server_status = ?, error = ?, attempts = 0, next_attempt_at = 0, updated_at = ?
      |WHERE client_uuid = ?
      """.trimMargin(), 5) {
        bindString(0, status)
        bindString(1, server_status)
        bindString(2, error)
        bindLong(3, updated_at)
        bindString(4, client_uuid)
      }.also { notifyQueries(540685924) { emit -> emit("local_outbox") } }

  /**
   * Only rows in queued or submitted change, so calling this on a failed or sent row updates
   * nothing and returns 0. It clears error and stores the given next_attempt_at, but keeps
   * attempts as they are.
   */
  public fun markSubmitted(
    server_status: String?,
    next_attempt_at: Long,
    updated_at: Long,
    client_uuid: String,
  ): QueryResult<Long> = driver.execute(-428993207, """
      |UPDATE local_outbox SET status = 'submitted', server_status = ?, error = NULL, next_attempt_at = ?, updated_at = ?
      |WHERE client_uuid = ? AND status IN ('queued', 'submitted')
      """.trimMargin(), 4) {
        bindString(0, server_status)
        bindLong(1, next_attempt_at)
        bindLong(2, updated_at)
        bindString(3, client_uuid)
      }.also { notifyQueries(-428993207) { emit -> emit("local_outbox") } }

  /**
   * coalesce keeps the stored value whenever an argument is null. For example, (null, 'deferred',
   * null, id) keeps sent_message_id, sets delivery_status to 'deferred' and sets delivery_detail
   * to NULL, because a status was given. Unlike the other updates, this one leaves updated_at
   * untouched.
   */
  public fun updateDelivery(
    sentMessageId: String?,
    deliveryStatus: String?,
    deliveryDetail: String?,
    clientUuid: String,
  ): QueryResult<Long> = driver.execute(493500066, """
      |UPDATE local_outbox SET
      |    sent_message_id = coalesce(?, sent_message_id),
      |    delivery_status = coalesce(?, delivery_status),
      |    delivery_detail = CASE WHEN ? IS NULL THEN delivery_detail ELSE ? END
      |WHERE client_uuid = ?
      """.trimMargin(), 5) {
        bindString(0, sentMessageId)
        bindString(1, deliveryStatus)
        // The detail is only replaced when a delivery status is given.
        bindString(2, deliveryStatus)
        bindString(3, deliveryDetail)
        bindString(4, clientUuid)
      }.also { notifyQueries(493500066) { emit -> emit("local_outbox") } }

  /**
   * Counts a failed attempt without changing status: attempts 2 becomes 3, and next_attempt_at,
   * error and updated_at take the arguments. There is no status condition, so it applies to
   * whatever row has that client_uuid.
   */
  public fun scheduleRetry(
    next_attempt_at: Long,
    error: String?,
    updated_at: Long,
    client_uuid: String,
  ): QueryResult<Long> = driver.execute(-590093588, """
      |UPDATE local_outbox SET attempts = attempts + 1, next_attempt_at = ?, error = ?, updated_at = ? WHERE client_uuid = ?
      """.trimMargin(), 4) {
        bindLong(0, next_attempt_at)
        bindString(1, error)
        bindLong(2, updated_at)
        bindString(3, client_uuid)
      }.also { notifyQueries(-590093588) { emit -> emit("local_outbox") } }

  /**
   * Puts only a failed row back to queued with a cleared error and retry state; a row in any other
   * status is left alone and the count is 0.
   */
  public fun retryFailed(updated_at: Long, client_uuid: String): QueryResult<Long> =
      driver.execute(738438240, """
      |UPDATE local_outbox SET status = 'queued', error = NULL, attempts = 0, next_attempt_at = 0, updated_at = ?
      |WHERE client_uuid = ? AND status = 'failed'
      """.trimMargin(), 2) {
        bindLong(0, updated_at)
        bindString(1, client_uuid)
      }.also { notifyQueries(738438240) { emit -> emit("local_outbox") } }

  /**
   * Prunes sent rows older than the cutoff. The comparison is strict, so with cutoff 200 a sent
   * row at 199 is removed and one at 200 stays. Rows in other statuses are never removed here.
   */
  public fun deleteOld(updated_at: Long): QueryResult<Long> = driver.execute(1994591895, """
      |DELETE FROM local_outbox WHERE status = 'sent' AND updated_at < ?
      """.trimMargin(), 1) {
        bindLong(0, updated_at)
      }.also { notifyQueries(1994591895) { emit -> emit("local_outbox") } }

  /**
   * Removes the row only while it is still failed, so a row that retryFailed has already re-queued
   * survives.
   */
  public fun deleteFailed(client_uuid: String): QueryResult<Long> = driver.execute(-252961331, """
      |DELETE FROM local_outbox WHERE client_uuid = ? AND status = 'failed'
      """.trimMargin(), 1) {
        bindString(0, client_uuid)
      }.also { notifyQueries(-252961331) { emit -> emit("local_outbox") } }

  // Deletes nothing; only issues a write on the table and notifies its listeners.
  public fun beginWrite(): QueryResult<Long> = driver.execute(1043100155, """
      |DELETE FROM local_outbox WHERE 0
      """.trimMargin(), 0).also { notifyQueries(1043100155) { emit -> emit("local_outbox") } }

  /**
   * Single-row lookup that keeps client_uuid so execute can bind it again each time the query
   * re-runs.
   */
  private inner class GetQuery<out T : Any>(
    public val client_uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the same table name that every write here emits, so any write through this
     * class re-runs the lookup.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("local_outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("local_outbox", listener = listener)
    }

    /**
     * Binds client_uuid as the only parameter; an unknown id gives an empty cursor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-954416719, """
    |SELECT local_outbox.client_uuid, local_outbox.account_id, local_outbox.thread_id, local_outbox.payload_json, local_outbox.status, local_outbox.server_status, local_outbox.error, local_outbox.attempts, local_outbox.next_attempt_at, local_outbox.created_at, local_outbox.updated_at, local_outbox.sent_message_id, local_outbox.delivery_status, local_outbox.delivery_detail FROM local_outbox WHERE client_uuid = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, client_uuid)
    }

    override fun toString(): String = "LocalOutbox.sq:get"
  }

  /**
   * Backs toResync and keeps the updated_at cutoff so each re-run binds the same value.
   */
  private inner class ToResyncQuery<out T : Any>(
    public val updated_at: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on "local_outbox" like GetQuery, so writes here refresh the resync list.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("local_outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("local_outbox", listener = listener)
    }

    /**
     * Picks rows whose server or delivery state may still change. These are every submitted row,
     * plus sent rows updated at or after the cutoff that lack a sent_message_id, lack a
     * delivery_status, or have delivery_status 'sent' or 'deferred'. With cutoff 1000, a sent row
     * at 1500 marked 'deferred' is returned, while a sent row at 900 is not, whatever its delivery
     * state.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-219424722,
        """
    |SELECT local_outbox.client_uuid, local_outbox.account_id, local_outbox.thread_id, local_outbox.payload_json, local_outbox.status, local_outbox.server_status, local_outbox.error, local_outbox.attempts, local_outbox.next_attempt_at, local_outbox.created_at, local_outbox.updated_at, local_outbox.sent_message_id, local_outbox.delivery_status, local_outbox.delivery_detail FROM local_outbox
    |WHERE status = 'submitted'
    |   OR (status = 'sent' AND updated_at >= ?
    |       AND (sent_message_id IS NULL OR delivery_status IS NULL OR delivery_status IN ('sent', 'deferred')))
    |ORDER BY created_at
    """.trimMargin(), mapper, 1) {
      bindLong(0, updated_at)
    }

    override fun toString(): String = "LocalOutbox.sq:toResync"
  }
}
