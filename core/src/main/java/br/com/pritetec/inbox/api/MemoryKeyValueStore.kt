/*
 * Keeps KeyValueStore entries in an in-memory map, so values last only as long as this instance.
 */
package br.com.pritetec.inbox.api

class MemoryKeyValueStore : KeyValueStore {
    private val map = mutableMapOf<String, String>()
    override fun get(key: String): String? = map[key]
    override fun put(key: String, value: String) {
        // Putting an existing key replaces its earlier value.
        map[key] = value
    }

    override fun remove(key: String) {
        map.remove(key)
    }
}
