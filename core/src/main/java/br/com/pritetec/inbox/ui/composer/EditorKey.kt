package br.com.pritetec.inbox.ui.composer

/**
 * Non-text keys with host-side meaning.
 */
enum class EditorKey { Link, PasteImage }
