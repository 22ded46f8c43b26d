package br.com.pritetec.inbox.platform

/** Armazenamento de segredos por chave. */
interface SecretStore {
    /**
     * String? lets implementations report a missing key as null.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
