/*
 * Holds a success flag and text lines; defaults are false and an empty list.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class ConnectorTestResult(
    val ok: Boolean = false,
    val lines: List<String> = emptyList(),
)
