package br.com.pritetec.inbox.html

import kotlin.text.Regex
import kotlin.text.RegexOption

object MailDarkMode {
    const val SHEET = "wes-sheet"
    const val FOLLOW = "wes-follow"
    const val DARKEN = "wes-darken"

    /**
     * Plain text or a message without its own background just takes the theme colours. Messages
     * with one get the light sheet, and optionally inversion too.
     */
    fun bodyClass(theme: MailTheme, plain: Boolean, html: String): String = when {
        !theme.dark -> ""
        plain || !hasOwnBackground(html) -> FOLLOW
        theme.darken -> "$SHEET $DARKEN"
        else -> SHEET
    }

    /**
     * True when the message declares a background of its own: a `bgcolor` or `background`
     * attribute, or a `background` / `background-color` declaration in an inline style or a
     * `<style>` block whose value is not one of the [NOT_A_COLOR] keywords.
     */
    fun hasOwnBackground(html: String): Boolean = attribute.containsMatchIn(html) ||
        inlineStyle.containsMatchIn(html) || styleBlock.containsMatchIn(html)

    private val attribute = Regex("""<[a-z][^>]*\s(?:bgcolor|background)\s*=""", RegexOption.IGNORE_CASE)
    /**
     * NOT_A_COLOR is a const val, so it is inlined here even though it is declared below. The
     * match is confined to the attribute value up to its first quote character.
     */
    private val inlineStyle = Regex("""<[a-z][^>]*\sstyle\s*=\s*(["'])[^"']*background(?:-color)?\s*:$NOT_A_COLOR""",
        RegexOption.IGNORE_CASE)
    /**
     * Only style text before the next '<' is scanned.
     */
    private val styleBlock = Regex("""<style[^>]*>[^<]*background(?:-color)?\s*:$NOT_A_COLOR""",
        RegexOption.IGNORE_CASE)

    /** Negative lookahead that rejects values declaring no colour. */
    private const val NOT_A_COLOR = """(?!\s*(?:transparent|none|inherit|initial|unset)\b)"""

    fun css(t: MailTheme, border: String): String {
        if (!t.dark) return ""
        // invert plus a 180° hue-rotate flips lightness while keeping hues roughly the same.
        val invert = "-webkit-filter:invert(1) hue-rotate(180deg);filter:invert(1) hue-rotate(180deg)"
        return buildString {
            append(sheetCss(".$SHEET", border))
            append(".$FOLLOW,.$FOLLOW *{color:${t.text} !important;background-color:transparent !important}")
            append(".$FOLLOW a,.$FOLLOW a *{color:${t.link} !important}")
            append(".$FOLLOW blockquote,.$FOLLOW blockquote *{color:${t.quote} !important}")
            append(".$DARKEN{$invert}")
            // Media inside a darkened element is inverted a second time, which restores its
            // original look.
            append(".$DARKEN img,.$DARKEN video,.$DARKEN [style*=\"background-image\"]{$invert}")
        }
    }

    /** Light sheet styling for [selector], using the default [MailTheme] colours and the given [border]. */
    fun sheetCss(selector: String, border: String): String {
        // This always uses the default colours, not the active theme, so the sheet stays light.
        val t = MailTheme()
        return "$selector{background:${t.background} !important;color:${t.text} !important;" +
            "border:1px solid $border;border-radius:6px;padding:10px 12px 12px !important;" +
            "margin:4px 0 8px !important}" +
            "$selector a{color:${t.link}}$selector blockquote{color:${t.quote};border-left-color:${t.quote}}"
    }
}
