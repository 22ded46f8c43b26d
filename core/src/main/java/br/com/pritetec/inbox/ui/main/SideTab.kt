package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.ui.components.FaGlyph

/**
 * A tab of the side panel, with its stored key, label and icon.
 */
enum class SideTab(val key: String, val label: String, val icon: FaGlyph) {
    /**
     * The key strings are what gets stored. Renaming one makes saved values fall back to Contact
     * through of().
     */
    Contact("contact", "Contato", FaGlyph.AddressCard),
    User("user", "Usuário", FaGlyph.User),
    Templates("templates", "Respostas", FaGlyph.CommentDots),
    Ai("ai", "IA", FaGlyph.Sparkles),
    History("history", "Histórico", FaGlyph.ClockRotateLeft);

    companion object {
        /** The tab stored under [key]; [Contact] if none matches. */
        fun of(key: String): SideTab = entries.firstOrNull { it.key == key } ?: Contact
    }
}
