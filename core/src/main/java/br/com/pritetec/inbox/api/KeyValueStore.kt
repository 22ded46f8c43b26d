package br.com.pritetec.inbox.api

/** Substrato cru de chave/valor — não interpreta conteúdo. */
interface KeyValueStore {
    /**
     * A null result means no value; callers must handle it.
     */
    operator fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
