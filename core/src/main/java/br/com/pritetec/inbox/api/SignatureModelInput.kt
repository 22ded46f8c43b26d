/*
 * Request body for creating or patching a signature model; both fields optional.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class SignatureModelInput(val name: String? = null, val body: String? = null)
