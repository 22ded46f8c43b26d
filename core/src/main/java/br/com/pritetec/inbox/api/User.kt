/*
 * Serializable user record; when decoding, missing optional fields take their defaults: no job
 * title, not superadmin, personal accounts allowed, empty UI preferences.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class User(
    val id: Long,
    val name: String,
    val email: String,
    val jobTitle: String? = null,
    val isSuperadmin: Boolean = false,
    val canAddPersonalAccounts: Boolean = true,
    val uiPrefs: JsonObject = JsonObject(emptyMap()),
)
