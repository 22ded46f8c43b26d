package br.com.pritetec.inbox.api

/** Keyed item with an optional title and its child nodes. */
data class DataItem(val key: String, val title: String?, val children: List<DataNode>)
