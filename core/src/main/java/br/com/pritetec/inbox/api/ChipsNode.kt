package br.com.pritetec.inbox.api

/** A quick chips row. */
data class ChipsNode(
    override val key: String,
    override val label: String,
    val items: List<String>,
) : DataNode
