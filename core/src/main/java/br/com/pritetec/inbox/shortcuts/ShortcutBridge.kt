package br.com.pritetec.inbox.shortcuts

import br.com.pritetec.inbox.data.FontArea

/**
 * Ponto de ligação entre o resolvedor de atalhos e a interface Compose: guarda o mapa vigente e
 * os tratadores registrados.
 */
object ShortcutBridge {
    /** Mapa de atalhos vigente. */
    @Volatile var map: ShortcutMap = ShortcutMap()

    /** Enquanto verdadeiro, nenhuma ação é disparada: as teclas vão para o gravador. */
    @Volatile var recording: Boolean = false

    /** Executa uma ação. */
    @Volatile var dispatch: ((ShortcutAction) -> Unit)? = null

    /** Fixa o foco numa área de fonte. */
    @Volatile var activate: ((FontArea) -> Unit)? = null

    /** A ação disparável para a combinação, ou nenhuma durante a gravação. */
    fun actionFor(chord: KeyChord): ShortcutAction? =
        if (recording) null else map.action(chord, false)
}
