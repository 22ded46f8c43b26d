/*
 * Adapts RuleCopy's operator label lookup into a plain string function.
 */
package br.com.pritetec.inbox.ui.admin

/** Label do operador. */
private class ConditionRowOpLabel(private val copy: RuleCopy) : (String) -> String {
    override fun invoke(op: String) = copy.opLabel(op)
}
