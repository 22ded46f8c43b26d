/*
 * Serializable thread-history import result; missing fields decode as zero imported and complete.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadHistoryResult(val imported: Int = 0, val complete: Boolean = true)
