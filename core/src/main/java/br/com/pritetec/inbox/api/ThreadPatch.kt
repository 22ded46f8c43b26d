package br.com.pritetec.inbox.api

// Partial update of a thread. Null fields are left out; the clear flags send an explicit null.
data class ThreadPatch(
    val read: Boolean? = null,
    val status: String? = null,
    val categoryId: Long? = null,
    val clearCategory: Boolean = false,
    val categorySource: String? = null,
    val assignedUserId: Long? = null,
    val clearAssignee: Boolean = false,
    val confirmContact: Boolean? = null,
)
