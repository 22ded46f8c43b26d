/*
 * Serializable data record holding a required id plus optional name, slug and removed flag.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take their defaults: null name and slug, removed false.
 */
@Serializable
data class RemovedAccountProject(
    val id: Long,
    val name: String? = null,
    val slug: String? = null,
    val removed: Boolean = false,
)
