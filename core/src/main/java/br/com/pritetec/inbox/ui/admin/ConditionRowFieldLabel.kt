/*
 * Adapts RuleCopy's field label lookup into a plain string function.
 */
package br.com.pritetec.inbox.ui.admin

/** Label do campo. */
private class ConditionRowFieldLabel(private val copy: RuleCopy) : (String) -> String {
    override fun invoke(field: String) = copy.fieldLabel(field)
}
