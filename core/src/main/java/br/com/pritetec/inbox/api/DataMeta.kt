package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Optional UI hints. Every field has a default, so any subset may be present
 * when deserializing.
 */
@Serializable
data class DataMeta(
    /** Human-readable heading. */
    val label: String? = null,
    /** Kind of value being described. */
    val type: String? = null,
    /** Result colour cue. */
    val tone: String? = null,
    /** Currency code of the value. */
    val currency: String? = null,
    /** For table leaves: the field to use as an item heading. */
    val itemTitle: String? = null,
    /** Marks the value as sensitive. */
    val sensitive: Boolean = false,
    /** Marks the value as hidden. */
    val hidden: Boolean = false,
)
