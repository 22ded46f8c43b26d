/*
 * Local database handle built from a SqlDriver. It exposes separate query groups for cache, outbox
 * and uploads. Because it extends Transacter, calls across those groups can run in one
 * transaction.
 */
package br.com.pritetec.inbox.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import br.com.pritetec.inbox.db.shared.Schema
import br.com.pritetec.inbox.db.shared.newInstance

public interface LocalDatabase : Transacter {
    public val localCacheQueries: LocalCacheQueries

    public val localOutboxQueries: LocalOutboxQueries

    public val localUploadsQueries: LocalUploadsQueries

    public companion object {
        /**
         * The schema and the instance both come from extension functions on this interface's
         * KClass in the shared package.
         */
        public val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = LocalDatabase::class.Schema

        public operator fun invoke(driver: SqlDriver): LocalDatabase = LocalDatabase::class.newInstance(driver)

        /**
         * Names all eight tables, which is more than the three query groups above.
         */
        public fun allTableNames(): List<String> = listOf("cache_list", "cache_thread",
                "cache_thread_detail", "cache_thread_stale", "kv", "local_draft", "local_outbox",
                "local_uploads")
    }
}
