/*
 * Bundles a rule input, a day count and the preview for them.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.RuleInput
import br.com.pritetec.inbox.api.RulePreview

internal class Tested(
    val input: RuleInput,
    val days: Int,
    val preview: RulePreview,
)
