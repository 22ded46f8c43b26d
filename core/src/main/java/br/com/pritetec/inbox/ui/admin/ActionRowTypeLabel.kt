/*
 * Adapts RuleCopy's action label lookup into a plain string function.
 */
package br.com.pritetec.inbox.ui.admin

/** Label da ação. */
private class ActionRowTypeLabel(private val copy: RuleCopy) : (String) -> String {
    override fun invoke(type: String) = copy.actionLabel(type)
}
