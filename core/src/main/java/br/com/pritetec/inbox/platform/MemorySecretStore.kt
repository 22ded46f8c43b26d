package br.com.pritetec.inbox.platform

import br.com.pritetec.inbox.api.MemoryKeyValueStore

/** Armazena segredos em memória; não persiste entre processos. */
class MemorySecretStore : SecretStore {
    /**
     * Values live only in this instance; each new store starts empty.
     */
    private val memory = MemoryKeyValueStore()
    override fun get(key: String) = memory[key]
    override fun put(key: String, value: String) = memory.put(key, value)
    override fun remove(key: String) = memory.remove(key)
}
