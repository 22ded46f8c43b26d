/*
 * Adapts a ComposerViewModel into a no-argument callback that calls its toggleCc on each
 * invocation.
 */
package br.com.pritetec.inbox.ui.composer

private class FromLineToggleCc(
  private val state: ComposerViewModel,
) : () -> Unit {

  override fun invoke(): Unit =
    state.toggleCc()
}
