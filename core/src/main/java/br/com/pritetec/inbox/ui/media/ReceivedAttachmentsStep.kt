package br.com.pritetec.inbox.ui.media

import br.com.pritetec.inbox.ui.main.ReceivedAttachments

/** The viewer's "previous"/"next" navigator, bound to the received-attachments viewer. */
internal class ReceivedAttachmentsStep(private val r: ReceivedAttachments) : (Int) -> Unit {
    /**
     * The step value d is passed through unchanged; its meaning is set by
     * ReceivedAttachments.step.
     */
    override fun invoke(d: Int) = r.step(d)
}
