/*
 * Serializable spam settings; missing fields decode to defaults: provider abuse on, no extra
 * recipients, Spamhaus unconfigured with no hint.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class SpamSettings(
    val providerAbuse: Boolean = true,
    val extraRecipients: List<String> = emptyList(),
    val spamhausConfigured: Boolean = false,
    val spamhausHint: String? = null,
)
