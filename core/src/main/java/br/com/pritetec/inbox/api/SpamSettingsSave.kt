/*
 * Serializable payload of spam settings to save; when decoding, an absent key falls back to null.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class SpamSettingsSave(
    val providerAbuse: Boolean,
    val extraRecipients: List<String>,
    val spamhausKey: String? = null,
)
