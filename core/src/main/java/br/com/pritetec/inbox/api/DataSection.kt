/*
 * Groups DataNode entries under a key and a label, compared and copied by value.
 */
package br.com.pritetec.inbox.api

data class DataSection(
    val key: String,
    val label: String,
    val nodes: List<DataNode>
)
