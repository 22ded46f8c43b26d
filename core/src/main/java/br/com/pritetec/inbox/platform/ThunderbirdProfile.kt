/*
 * Immutable value holding one Thunderbird profile's display name, resolved path and default flag.
 */
package br.com.pritetec.inbox.platform

data class ThunderbirdProfile(
    val name: String,
    val path: String,
    val isDefault: Boolean,
)
