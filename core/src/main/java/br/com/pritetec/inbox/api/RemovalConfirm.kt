/*
 * Holds one confirm string, which kotlinx.serialization maps to a "confirm" property.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
internal data class RemovalConfirm(val confirm: String)
