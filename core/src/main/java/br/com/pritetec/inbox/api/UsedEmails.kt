/*
 * Serializable wrapper around a list of email strings, visible only inside this module.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
internal data class UsedEmails(val emails: List<String>)
