package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonObject

/** Schema por CAMINHO do dado — a porta entre a fonte da META (campo sob demanda ou árvore do
 * servidor) e o reconstrutor compartilhado [DataNodes]. */
interface DataSchema {
    fun label(path: List<String>): String
    fun meta(path: List<String>): DataMeta?

    /** Chaves a renderizar: por padrão, as do próprio objeto, na ordem dele. */
    fun keys(path: List<String>, obj: JsonObject): List<String> = obj.keys.toList()
}
