/*
 * A DataNode that adds a media type string and a list of URLs.
 */
package br.com.pritetec.inbox.api

data class MediaNode(
    override val key: String,
    override val label: String,
    val type: String,
    val urls: List<String>,
) : DataNode
