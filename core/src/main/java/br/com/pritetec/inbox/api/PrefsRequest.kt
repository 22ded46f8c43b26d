/*
 * Serializable wrapper holding a free-form JSON object under uiPrefs, so its keys and structure
 * are not fixed by this type.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PrefsRequest(val uiPrefs: JsonObject)
