/*
 * Holds nullable icon, color and icon-source values together in one immutable data class.
 */
package br.com.pritetec.inbox.api

data class LookPatch(
    val icon: String?,
    val color: String?,
    val source: IconSource?,
)
