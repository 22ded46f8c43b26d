/*
 * Serializable account-test outcome; absent fields decode as false and no folders.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class AccountTestResult(
    val ok: Boolean = false,
    val folders: List<String> = emptyList(),
)
