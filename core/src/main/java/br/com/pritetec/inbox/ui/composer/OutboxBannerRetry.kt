/*
 * Adapts a ComposerViewModel into a no-argument callback that calls its retry on each invocation.
 */
package br.com.pritetec.inbox.ui.composer

private class OutboxBannerRetry(
  private val state: ComposerViewModel,
) : () -> Unit {

  override fun invoke(): Unit =
    state.retry()
}
