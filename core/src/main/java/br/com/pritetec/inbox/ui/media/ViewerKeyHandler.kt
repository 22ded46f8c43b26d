package br.com.pritetec.inbox.ui.media

import androidx.compose.ui.input.key.KeyEvent

import br.com.pritetec.inbox.ui.main.MainViewModel

/** Handles the viewer's keyboard input through [viewerKey]. */
internal class ViewerKeyHandler(private val vm: MainViewModel) : (KeyEvent) -> Boolean {
    /**
     * The Boolean comes straight from viewerKey; nothing is decided here.
     */
    override fun invoke(e: KeyEvent): Boolean = viewerKey(e, vm)
}
