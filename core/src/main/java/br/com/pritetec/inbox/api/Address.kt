/*
 * Serializable address with an optional name, used for display formatting.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class Address(val name: String? = null, val address: String) {
    fun display(): String = if (name.isNullOrBlank()) address else "$name <$address>"
    fun shortName(): String = if (name.isNullOrBlank()) address else name
}
