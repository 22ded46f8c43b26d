package br.com.pritetec.inbox.html

import br.com.pritetec.inbox.editor.ComposeDocument

/**
 * The writing surface: the draft wrapped in an editable root element, on top of the mail page's
 * base styles.
 */
object ComposeEditorPage {

    /** Content policy of the editor page: no scripts, images from data and the web, inline styles only. */
    const val CSP =
        "default-src 'none'; script-src 'none'; img-src data: https: http:; style-src 'unsafe-inline'; font-src data:"

    /** Editor layout: a scrolling body and an outline-free root that fills it. */
    private const val EDITOR_CSS =
        "html,body{height:100%}" +
            "body{overflow-y:auto;box-sizing:border-box;padding:8px 16px}" +
            "#wes-root{outline:none;min-height:100%}"

    /** The editable element's id. */
    const val ROOT_ID = "wes-root"

    /**
     * Builds the editor page for [documentHtml]. In dark mode, a quote that brings its own
     * background gets a sheet of its own.
     */
    fun build(documentHtml: String, theme: MailTheme): String {
        // Only the quote part is used, and it is null when the draft has no quote.
        val quote = ComposeDocument.splitQuote(documentHtml).second
        // The quote sheet is added only in dark mode. In light mode the quote keeps its own
        // colours.
        val patchQuote = theme.dark && quote != null && MailDarkMode.hasOwnBackground(quote)
        // The root id in `content` must stay equal to `ROOT_ID` and to the `#wes-root` rule in
        // `EDITOR_CSS`.
        return MailDocuments.page(
            csp = CSP,
            css = MailDocuments.baseCss(theme) +
                EDITOR_CSS +
                if (patchQuote) MailDarkMode.sheetCss("#wes-quote", theme.quote) else "",
            content = "<div id=\"wes-root\" contenteditable=\"true\" spellcheck=\"true\">" + documentHtml + "</div>",
        )
    }
}
