/*
 * Sealed node type whose implementations, confined to this module and package, each supply a key
 * and a label.
 */
package br.com.pritetec.inbox.api

sealed interface DataNode {
    val key: String
    val label: String
}
