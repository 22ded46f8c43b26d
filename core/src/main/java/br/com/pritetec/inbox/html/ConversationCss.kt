/*
 * Builds the whole conversation stylesheet as one string from a ConversationTheme. css appends a
 * few page-wide rules, then calls private StringBuilder extensions in a fixed order for
 * scrollbars, message cards, header actions, message body and attachments, and ends with
 * MailDarkMode's rules. The helpers share only the builder and the theme. Output order matters
 * because, at equal specificity, later rules win. avatarClass links sender addresses to the
 * per-color avatar classes that messages generates from AVATAR_COLORS.
 */
package br.com.pritetec.inbox.html

/** Builds the CSS of the conversation document. */
object ConversationCss {

    /** Avatar backgrounds, picked per sender by [avatarClass]. */
    val AVATAR_COLORS = listOf(
        "#1565C0", "#2E7D32", "#6A1B9A", "#AD1457",
        "#00695C", "#C62828", "#4527A0", "#5D4037",
    )

    /**
     * The result is a single minified string with no separators between rules. Mail colors come
     * from t.mail, and the remaining colors come from t itself. The font stack is built once and
     * passed to body, so message bodies use the same fonts as the page.
     */
    fun css(t: ConversationTheme): String {
        val mt = t.mail
        val font = "\"Segoe UI\",system-ui,Roboto,\"Noto Sans\",Arial,sans-serif"
        return buildString {
            // The attachments tip is hidden on touch devices.
            if (t.touch) append(".wes-atts-tip{display:none}")
            append("html,body{margin:0;padding:0;background:${mt.background};color:${mt.text}}")
            // word-wrap is the legacy alias of overflow-wrap, so both are set to get the same
            // breaking behavior in older engines.
            append(
                "body{font-family:$font;font-size:14px;" +
                    "line-height:1.45;overflow-wrap:break-word;word-wrap:break-word}"
            )
            append(".wes-conv{padding:4px 12px 24px}")
            append(".wes-conv a{color:${mt.link}}")
            scrollbar(t)
            messages(t)
            actions(t)
            body(mt, font)
            attachments(t)
            // MailDarkMode is appended last so that its rules follow every rule above and override
            // them where specificity is equal.
            append(MailDarkMode.css(mt, t.border))
        }
    }

    /** Slim, theme-matched scrollbars. */
    private fun StringBuilder.scrollbar(t: ConversationTheme) {
        val mt = t.mail
        // These pseudo-elements only take effect in WebKit and Blink engines. Other engines ignore
        // them and keep their default scrollbars.
        append("::-webkit-scrollbar{width:12px;height:12px;background:${mt.background}}")
        append("::-webkit-scrollbar-track{background:${mt.background}}")
        // The thumb's 3px border is painted in the background color, so on the 12px track the
        // visible thumb is 12 - 2*3 = 6px wide.
        append(
            "::-webkit-scrollbar-thumb{background:${t.muted};" +
                "border-radius:6px;border:3px solid ${mt.background}}",
        )
        append("::-webkit-scrollbar-thumb:hover{background:${mt.text}}")
        append("::-webkit-scrollbar-corner{background:${mt.background}}")
    }

    /**
     * Message cards are expected to be details elements, whose open attribute switches a card
     * between its collapsed summary row and its expanded header.
     */
    private fun StringBuilder.messages(t: ConversationTheme) {
        append(
            ".wes-msg{display:block;border:1px solid ${t.border};" +
                "border-radius:8px;margin:0 2px 8px;padding:0 0 4px;overflow:hidden;",
        )
        append("background:${t.mail.background}}")
        append(".wes-msg[open]>.wes-sum,.wes-msg[open]>.wes-head{background:${t.surface}}")
        append(".wes-msg[open]>.wes-head{border-bottom:1px solid ${t.border};margin-bottom:8px}")
        append(".wes-single{border:none;border-radius:0;margin:0}")
        append("details.wes-msg:not([open]){background:${t.surface};padding:0}")
        append("details.wes-msg:not([open]):hover{border-color:${t.muted}}")
        // Pure-CSS caret that rotates when the message is opened.
        append(
            ".wes-sum::before{content:'';flex:none;align-self:center;" +
                "width:6px;height:6px;margin:0 2px 0 4px;",
        )
        append("border-right:2px solid ${t.muted};border-bottom:2px solid ${t.muted};")
        append("transform:rotate(-45deg);transition:transform .15s}")
        append(".wes-msg[open]>.wes-sum::before{transform:rotate(45deg)}")
        append(
            ".wes-av{flex:none;align-self:center;width:24px;height:24px;" +
                "border-radius:50%;color:#fff;font-size:12px;",
        )
        append("font-weight:700;line-height:24px;text-align:center}")
        // This generates .wes-av0 through .wes-av7, one rule per color. The index here must match
        // the modulo that avatarClass computes over the same list.
        AVATAR_COLORS.forEachIndexed { i, c -> append(".wes-av$i{background:$c}") }
        append(".wes-single-meta{padding:6px 6px 2px}")
        append(".wes-ico{vertical-align:-0.15em;flex:none}")
        // Outgoing messages get a link-colored stripe on the left.
        append("details.wes-out{border-left:3px solid ${t.mail.link}}")
        append(
            ".wes-sum{display:flex;align-items:baseline;gap:8px;padding:8px 10px 8px 6px;" +
                "cursor:pointer;list-style:none;outline:none}",
        )
        // The WebKit marker is hidden here and list-style is removed on the summary, so only the
        // ::before caret shows.
        append(".wes-sum::-webkit-details-marker{display:none}")
        // Capping the sender at 45% of the row leaves room for the address, snippet and date.
        append(".wes-from{font-weight:600;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;max-width:45%}")
        append(".wes-unread .wes-from{font-weight:700}")
        append(
            ".wes-addr{color:${t.muted};font-size:13px;" +
                "white-space:nowrap;overflow:hidden;text-overflow:ellipsis;min-width:0}",
        )
        append(
            ".wes-snippet{flex:1 1 auto;min-width:0;color:${t.muted};" +
                "white-space:nowrap;overflow:hidden;text-overflow:ellipsis}",
        )
        // Open messages hide the snippet; closed ones hide the address.
        append(".wes-msg[open]>.wes-sum .wes-snippet{visibility:hidden}")
        // visibility:hidden keeps the snippet's flexible space in the row, whereas display:none
        // removes the address entirely.
        append(".wes-msg:not([open])>.wes-sum .wes-addr{display:none}")
        // margin-left:auto pushes the date to the right edge of the row.
        append(".wes-date{flex:none;margin-left:auto;color:${t.muted};font-size:13px;white-space:nowrap}")
        // Delivery status as a small inline tag.
        append(
            ".wes-delivery{flex:none;font-size:11px;line-height:1.5;padding:0 6px;" +
                "border-radius:4px;background:${t.surface};",
        )
        append("color:${t.muted};white-space:nowrap;cursor:help}")
        // Failed delivery uses the danger colors.
        append(".wes-delivery-err{background:${t.danger};color:${t.onDanger}}")
    }

    private fun StringBuilder.actions(t: ConversationTheme) {
        // This is the header block shown under the summary of an open message. Its bottom border
        // and margin come from the open-state rule in messages.
        append(".wes-head{padding:2px 10px 8px 12px;font-size:13.5px;line-height:1.5;color:${t.mail.text}}")
        append(".wes-label{font-weight:600;color:${t.muted}}")
        append(".wes-actions{margin-top:4px}")
        // One shared link style covers message actions, attachment actions and the remote-images
        // banner.
        append(
            ".wes-actions a,.wes-att-actions a,.wes-images a{" +
                "margin-right:14px;text-decoration:none;font-weight:600}",
        )
        append(".wes-actions a:hover,.wes-att-actions a:hover,.wes-images a:hover{text-decoration:underline}")
        append(
            ".wes-images{background:${t.surface};border-radius:6px;" +
                "padding:6px 10px;margin:2px 6px 8px;font-size:12px}",
        )
        append(".wes-images a{margin-left:8px}")
    }

    private fun StringBuilder.body(mt: MailTheme, font: String) {
        // The scope owns the message body's horizontal scroll.
        append(".wes-scope{position:relative;z-index:0;overflow-x:auto;overflow-y:hidden;transform:translate(0,0);margin:0 6px}")
        // Every inherited text property is set to a fixed value so the body starts from a known
        // baseline. The scope's transform and z-index before it make the scope a containing block
        // for fixed-position descendants and a stacking context of its own.
        append(
            ".wes-body{display:block;position:relative;margin:0;padding:2px 0 8px;background:transparent;" +
                "color:${mt.text};font-family:$font;font-size:14px;font-weight:normal;" +
                "font-style:normal;line-height:1.45;text-align:left;text-indent:0;" +
                "text-transform:none;letter-spacing:normal;word-spacing:normal;" +
                "white-space:normal;direction:ltr;visibility:visible}",
        )
        append(".wes-body img{max-width:100%;height:auto}")
        // On narrow screens tables, cells and images are fitted to the width.
        append("@media (max-width:600px){")
        // !important is needed because inline style and width attributes in mail HTML would
        // otherwise beat these stylesheet rules.
        append(".wes-body table{width:auto!important;max-width:100%!important}")
        append(".wes-body td,.wes-body th{width:auto!important}")
        // The summary drops the snippet on narrow screens.
        append(".wes-sum .wes-snippet{display:none}.wes-from{max-width:none;flex:0 1 auto;min-width:0}")
        // Images already get max-width outside the query. Here !important also overrides inline
        // sizes on narrow screens.
        append(".wes-body img{max-width:100%!important;height:auto!important}")
        append("}")
        // Emoji get a color emoji font of their own.
        append(
            ".wes-emoji{font-family:\"Segoe UI Emoji\",\"Apple Color Emoji\"," +
                "\"Noto Color Emoji\",sans-serif;font-style:normal;font-weight:normal}",
        )
        append(".wes-body a{color:${mt.link}}")
        // Quoted replies take the theme's quote color for both the stripe and the text.
        append(
            ".wes-body blockquote{margin:4px 0 4px 2px;padding-left:10px;" +
                "border-left:2px solid ${mt.quote};color:${mt.quote}}",
        )
        // Plain-text messages keep their line breaks in a monospace font;
        // long lines wrap.
        append(
            "pre.wes-text{white-space:pre-wrap;overflow-wrap:break-word;" +
                "word-wrap:break-word;margin:0;" +
                "font-family:Consolas,\"DejaVu Sans Mono\",\"Liberation Mono\",monospace;font-size:13px}",
        )
        // On narrow screens plain text uses the body font at a larger size.
        append(
            "@media (max-width:600px){" +
                "pre.wes-text{font-family:inherit;font-size:15px;line-height:1.45}" +
                "}",
        )
    }

    private fun StringBuilder.attachments(t: ConversationTheme) {
        // The attachments section is set off from the body by a top border in the theme's border
        // color.
        append(".wes-atts{margin:10px 6px 6px;padding-top:10px;border-top:1px solid ${t.border}}")
        append(".wes-atts-head{font-size:12.5px;font-weight:600;color:${t.muted};margin:0 2px 8px}")
        append(".wes-atts-head small{font-weight:normal}")
        append(".wes-atts-grid{display:flex;flex-wrap:wrap;gap:8px}")
        // One card per file: kind badge, name and size, then a menu.
        append(
            ".wes-att{display:flex;align-items:center;width:260px;max-width:100%;border:1px solid ${t.border};" +
                "border-radius:10px;background:${t.surface};overflow:hidden}",
        )
        append(".wes-att:hover{border-color:${t.muted}}")
        append(
            ".wes-att-main{display:flex;align-items:center;gap:10px;flex:1 1 auto;min-width:0;padding:8px 6px 8px 10px;" +
                "color:${t.mail.text}!important;text-decoration:none}",
        )
        append(
            ".wes-att-kind{flex:none;width:40px;height:40px;border-radius:8px;display:flex;align-items:center;" +
                "justify-content:center;font-size:10px;font-weight:700;letter-spacing:.3px;color:#fff}",
        )
        // Kind badge colors are fixed and do not follow the theme. White text on them comes from
        // .wes-att-kind.
        append(".wes-k-pdf{background:#D93025}.wes-k-img{background:#188038}.wes-k-vid{background:#7B1FA2}")
        append(".wes-k-aud{background:#E37400}.wes-k-doc{background:#1A73E8}.wes-k-zip{background:#5F6368}.wes-k-arq{background:#80868B}")
        append(".wes-att-text{display:flex;flex-direction:column;min-width:0}")
        append(".wes-att-name{font-weight:600;font-size:13px;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}")
        append(".wes-att-size{color:${t.muted};font-size:12px}")
        // The menu fills the card's height, set off by a left border.
        append(
            ".wes-att-menu{flex:none;align-self:stretch;display:flex;align-items:center;padding:0 12px;" +
                "border-left:1px solid ${t.border};color:${t.muted}!important;text-decoration:none;font-size:13px}",
        )
        append(".wes-att-menu:hover{background:${t.border}}")
        // A risky attachment's card is filled with the danger color.
        append(".wes-risk{border-color:${t.danger};background:${t.danger}}")
        // The two-class selector outranks the single-class !important colors on .wes-att-main, so
        // the text switches to onDanger.
        append(".wes-risk .wes-att-main,.wes-risk .wes-att-size{color:${t.onDanger}!important}")
        append(".wes-att-warn{flex-basis:100%;font-size:12px;color:${t.onDanger};margin:-4px 0 0 2px}")
        // The touch-only hiding rule at the top of css sets only display, and this rule never sets
        // display, so the two never conflict despite their order.
        append(".wes-atts-tip{font-size:11.5px;color:${t.muted};margin:8px 2px 0}")
    }

    // Stable hashed background for the initials avatar: the same address
    // always gets the same color.
    fun avatarClass(address: String?): String {
        // Lowercasing makes the color case-insensitive. A null or empty address folds to 0 and
        // gets wes-av0.
        val a = address.orEmpty().lowercase()
        // This is the usual 31-multiplier string hash. Masking with 0x7FFFFFFF after each step
        // clears the sign bit, so Int overflow never yields a negative value and the modulo stays
        // in 0..7. For "ab", 97 becomes 97*31+98 = 3105, and 3105 % 8 = 1, giving "wes-av
        // wes-av1".
        val h = a.fold(0) { acc, c -> (acc * 31 + c.code) and 0x7FFFFFFF }
        return "wes-av wes-av${h % AVATAR_COLORS.size}"
    }
}
