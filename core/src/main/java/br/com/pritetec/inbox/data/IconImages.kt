package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.AvatarOwner
import br.com.pritetec.inbox.api.KeyValueStore
import br.com.pritetec.inbox.app.launchCatching
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Bytes dos ícones por hash — nunca pedidos duas vezes. Os bytes vivem num cache de chave-valor,
 * entre sessões; só são descarregados quando o hash gravado não coincide com o pedido.
 */
class IconImages(
    private val store: KeyValueStore,
    private val scope: CoroutineScope,
    private val download: suspend (AvatarOwner, String) -> ByteArray,
) {
    private val _bytes = MutableStateFlow<Map<String, ByteArray>>(emptyMap())
    val bytes: StateFlow<Map<String, ByteArray>> = _bytes.asStateFlow()
    /**
     * Hashes already asked for, whether loaded, pending or failed.
     */
    private val requested = mutableSetOf<String>()

    fun request(owner: AvatarOwner, hash: String) {
        // The hash is marked before loading, so a failed load is not retried by this instance.
        if (!requested.add(hash)) return
        // Falhas são ignoradas.
        scope.launchCatching({ }) {
            // Cache de chave-valor: o hash no valor indica a versão cacheada (segue a versão).
            val data = cached(owner, hash) ?: download(owner, hash).also { save(owner, hash, it) }
            // update adds to the current map, so loads finishing together don't drop each other.
            _bytes.update { it + (hash to data) }
        }
    }

    /**
     * One key per owner: saving a new hash replaces the previous icon's entry.
     */
    private fun key(owner: AvatarOwner) = "${owner.kind}_icon_${owner.id}"

    /** `hash:base64` — valor só válido para o hash com que foi gravado. */
    private fun cached(owner: AvatarOwner, hash: String): ByteArray? =
        store.get(key(owner))?.takeIf { it.startsWith("$hash:") }
            ?.substringAfter(':')?.let { Base64.decode(it) }

    private fun save(owner: AvatarOwner, hash: String, data: ByteArray) {
        store.put(key(owner), "$hash:${Base64.encode(data)}")
    }
}
