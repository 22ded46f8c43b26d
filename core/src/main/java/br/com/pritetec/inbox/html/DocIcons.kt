/*
 * Builds each icon once, as a fixed SVG string from svg(): a faded secondary path with an optional
 * primary path on top, both filled with currentColor so the icon takes the colour of the text
 * around it. The image icon uses both paths at the default opacity, while the paperclip passes an
 * empty primary and opacity "1" to get one opaque path.
 */
package br.com.pritetec.inbox.html

/**
 * Inline duotone SVG icons, painted in `currentColor`.
 */
object DocIcons {

    // default opacity of the faded pane
    private const val SECONDARY = "0.4"

    /**
     * Duotone landscape picture.
     */
    val image = svg(
        "0 0 448 512",
        // the faded pane
        /*secondary*/ "M0 96L0 416c0 35.3 28.7 64 64 64l320 0c35.3 0 64-28.7 64-64l0-320c0-35.3-28.7-64-64-64L64 32C28.7 32 0 60.7 0 96zM66.7 403.1c-4.1-7.9-3.5-17.5 1.6-24.8l56-80c4.5-6.4 11.8-10.2 19.7-10.2s15.2 3.8 19.7 10.2l26.4 37.8 61.4-100.5c4.4-7.1 12.1-11.5 20.5-11.5s16.1 4.4 20.5 11.5l88 144c4.5 7.4 4.7 16.7 .5 24.3S368.7 416 360 416L88 416c-8.9 0-17.2-5-21.3-12.9zM176 160a48 48 0 1 1 -96 0 48 48 0 1 1 96 0z",
        // the mountains
        /*primary*/ "M292.5 235.5c-4.4-7.1-12.1-11.5-20.5-11.5s-16.1 4.4-20.5 11.5L190.1 336 163.7 298.2c-4.5-6.4-11.8-10.2-19.7-10.2s-15.2 3.8-19.7 10.2l-56 80c-5.1 7.3-5.8 16.9-1.6 24.8S79.1 416 88 416l272 0c8.7 0 16.7-4.7 20.9-12.3s4.1-16.8-.5-24.3l-88-144z",
    )

    /**
     * Paperclip, drawn as a single fully opaque path.
     */
    val paperclip = svg(
        "0 0 512 512",
        "M224.6 12.8c56.2-56.2 147.4-56.2 203.6 0s56.2 147.4 0 203.6l-164 164c-34.4 34.4-90.1 34.4-124.5 0s-34.4-90.1 0-124.5L292.5 103.3c12.5-12.5 32.8-12.5 45.3 0s12.5 32.8 0 45.3L185 301.3c-9.4 9.4-9.4 24.6 0 33.9s24.6 9.4 33.9 0l164-164c31.2-31.2 31.2-81.9 0-113.1s-81.9-31.2-113.1 0l-164 164c-53.1 53.1-53.1 139.2 0 192.3s139.2 53.1 192.3 0L428.3 284.3c12.5-12.5 32.8-12.5 45.3 0s12.5 32.8 0 45.3L343.4 459.6c-78.1 78.1-204.7 78.1-282.8 0s-78.1-204.7 0-282.8l164-164z",
        "",
        "1",
    )

    /**
     * Returns the finished markup. The secondary path is written first, so a primary path written
     * after it paints over it.
     */
    private fun svg(
        viewBox: String,
        secondary: String,
        primary: String,
        secondaryOpacity: String = SECONDARY,
    ): String = buildString {
        // The 1.1em size makes the icon scale with the surrounding font, and aria-hidden keeps
        // screen readers from announcing it.
        append("<svg class=\"wes-ico\" viewBox=\"").append(viewBox)
            .append("\" width=\"1.1em\" height=\"1.1em\" aria-hidden=\"true\">")
        append("<path fill=\"currentColor\" opacity=\"").append(secondaryOpacity)
            .append("\" d=\"").append(secondary).append("\"/>")
        // An empty primary, as the paperclip passes, emits no second path, so only the secondary
        // path is drawn.
        if (primary.isNotEmpty()) {
            append("<path fill=\"currentColor\" d=\"").append(primary).append("\"/>")
        }
        append("</svg>")
    }
}
