/*
 * Holds one thread's summary as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Only id and accountId are required when decoding; any missing field falls back to its default,
 * such as an empty string, zero count, empty list, null id, false, or status "open".
 */
@Serializable
data class ThreadSummary(
    val id: Long,
    val accountId: Long,
    val projectId: Long? = null,
    val subject: String = "",
    val snippet: String = "",
    val lastMessageAt: String = "",
    val messageCount: Int = 0,
    val unreadCount: Int = 0,
    val hasAttachments: Boolean = false,
    val status: String = "open",
    val categoryId: Long? = null,
    val categorySource: String? = null,
    val assignedUserId: Long? = null,
    val participants: List<Address> = emptyList(),
    val contact: ThreadContact? = null,
    val folderIds: List<Long> = emptyList(),
    val wesVerified: Boolean = false,
    val labelIds: List<Long> = emptyList(),
)
