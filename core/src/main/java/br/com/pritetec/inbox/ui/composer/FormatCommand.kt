package br.com.pritetec.inbox.ui.composer

/**
 * The formatting verbs an editor may support — the toolbar's vocabulary.
 */
enum class FormatCommand {
    /**
     * Entries are grouped by kind: inline style, lists, block, then alignment.
     */
    Bold, Italic, Underline,
    Bullets, Numbers,
    Quote, ClearFormatting,
    AlignLeft, AlignCenter, AlignRight,
}
