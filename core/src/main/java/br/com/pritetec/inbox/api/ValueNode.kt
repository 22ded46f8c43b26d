/*
 * Adapts a ProjectField to DataNode, forwarding its key and label.
 */
package br.com.pritetec.inbox.api

data class ValueNode(val field: ProjectField) : DataNode {
    override val key: String get() = this.field.key
    override val label: String get() = this.field.label
}
