package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.RulePreview
import br.com.pritetec.inbox.api.RuleRunResult

/** What one apply attempt produced: the run summary, or a refusal with a user-facing
 *  explanation and, optionally, the preview it was based on. */
internal sealed interface ApplyOutcome {
    class Done(val result: RuleRunResult) : ApplyOutcome
    /**
     * Preview defaults to null, so a refusal need not carry any preview to show.
     */
    class Refused(val reason: String, val preview: RulePreview? = null) : ApplyOutcome
}
