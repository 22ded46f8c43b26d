/*
 * Serializable immutable record of a folder holding its id, path, name, message counts, optional
 * parent id and two flags.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input; specialUse and parentId then stay null
 * and the flags false.
 */
@Serializable
data class Folder(
    val id: Long,
    val path: String,
    val name: String,
    val specialUse: String? = null,
    val unread: Int = 0,
    val total: Int = 0,
    val parentId: Long? = null,
    val delimiter: String = "/",

    val editable: Boolean = false,
    val pending: Boolean = false,
)
