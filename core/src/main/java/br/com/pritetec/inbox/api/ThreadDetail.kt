/*
 * Serializable bundle of one thread summary with its messages and events; lists missing from the
 * input decode as empty.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class ThreadDetail(
    val thread: ThreadSummary,
    val messages: List<Message> = emptyList(),
    val events: List<ThreadEvent> = emptyList(),
)
