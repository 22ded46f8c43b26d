/*
 * Serializable holder for a revoked count; a missing field decodes as zero.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class RevokedCount(val revoked: Int = 0)
