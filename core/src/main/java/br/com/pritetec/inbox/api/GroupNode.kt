package br.com.pritetec.inbox.api

/** A node that groups child nodes. */
data class GroupNode(override val key: String, override val label: String, val children: List<DataNode>) :
    DataNode
