package br.com.pritetec.inbox.api

/** Folha: coleção de itens de dados. */
data class ItemsNode(
    override val key: String,
    override val label: String,
    val items: List<DataItem>,
) : DataNode
