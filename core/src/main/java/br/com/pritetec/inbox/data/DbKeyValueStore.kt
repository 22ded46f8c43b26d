/*
 * Implements the KeyValueStore contract by passing each get, put and remove straight to the local
 * database's cache queries, keeping no copy in memory.
 */
package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.KeyValueStore
import br.com.pritetec.inbox.db.LocalDatabase

/**
 * Armazenamento chave-valor sobre as consultas locais do [LocalDatabase].
 */
class DbKeyValueStore(private val db: LocalDatabase) : KeyValueStore {
    /**
     * Yields null when no row matches the key.
     */
    override fun get(key: String): String? = db.localCacheQueries.kvGet(key).executeAsOneOrNull()
    override fun put(key: String, value: String) {
        db.localCacheQueries.kvPut(key, value)
    }
    override fun remove(key: String) {
        db.localCacheQueries.kvDelete(key)
    }
}
