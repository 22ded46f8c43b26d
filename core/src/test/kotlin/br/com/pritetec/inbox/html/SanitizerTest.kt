/*
 * Checks the html pipelines. MailDocuments and ConversationDocuments build the reader page from
 * received mail. DisplayHtml.sanitize cleans one message and scopes its css under an id.
 * OutgoingMail and SendHtml produce what is sent. On the reader side, active content is removed
 * and remote images are parked and counted. The security policy depends on whether images are
 * allowed and present. The sending side keeps authored formatting but strips scripting.
 */
package br.com.pritetec.inbox.html

import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.editor.OutgoingMail
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** What the reader shows of a received message, and what leaves in a sent one. */
class SanitizerTest {
    /**
     * Mixes every element and handler the reader must remove with bold text and a safe link that
     * must survive; the second javascript link writes its scheme with a character reference.
     */
    private val hostile = """
        <html><head><title>t</title><script>alert('head')</script></head>
        <body onload="x()"><p onclick="steal()" class="c">Olá <b>mundo</b></p>
        <a href="javascript:alert(1)">ruim</a> <a href="jav&#x61;script:alert(2)">ruim2</a> <a href="https://ok.example/a">bom</a>
        <iframe src="https://evil.example"></iframe><svg><script>alert(3)</script><text>svg</text></svg>
        <form action="https://evil.example"><input name="senha"></form><object data="x.swf"><p>obj</p></object>
        <img src="x.png" onerror="alert(4)">
        </body></html>"""

    private fun shown(html: String, images: Boolean = false) = MailDocuments.build(html, "texto", images)

    @Test
    fun readerDropsScriptsHandlersAndUnsafeLinks() {
        val doc = shown(hostile)
        // Checks only the message inside the root div, not the page wrapper around it.
        val body = doc.html.substringAfter("<div id=\"wes-root\"")
        for (bad in listOf("<script", "alert(", "onclick", "onload", "onerror", "javascript:", "<iframe", "<svg",
            "<form", "<input", "<object", "obj", "evil.example")) {
            assertFalse(body.contains(bad, ignoreCase = true), "$bad in $body")
        }
        assertContains(body, "Olá <b>mundo</b></p>")
        assertContains(body, "<a href=\"https://ok.example/a\">bom</a>")
        // With images not allowed, the page policy permits nothing but data: images.
        assertContains(doc.html, "content=\"default-src 'none'; img-src data:;")
        // Html was given alongside the plain text "texto", and the document is built from the
        // html.
        assertFalse(doc.plainText)
    }

    @Test
    fun remoteImagesAreBlockedAndCountedPerMessageUntilAllowed() {
        val html = """<img src="https://t.example/p.gif"><img srcset="//cdn.example/a.png 1x, b.png 2x">
            <table><tr><td background="https://t.example/bg.png">x</td></tr></table>
            <p style="background:url('https://t.example/p.gif')">y</p><img src="data:image/png;base64,AAAA">"""
        val blocked = shown(html)
        // The html has several remote references but counts 3 images, and the data: image is never
        // counted.
        assertEquals(3, blocked.remoteImages)
        assertFalse(blocked.imagesAllowed)
        assertFalse(Regex("""\ssrc="https?:""").containsMatchIn(blocked.html), blocked.html)
        // Blocked sources are parked in data-wes-remote-src, with the protocol-relative srcset
        // entry written out as https.
        assertContains(blocked.html, "data-wes-remote-src=\"https://cdn.example/a.png\"")
        assertContains(blocked.html, "src=\"data:image/png;base64,AAAA\"")
        assertContains(blocked.html, MailDocuments.CSP_BLOCKED)

        val allowed = shown(html, images = true)
        assertTrue(allowed.imagesAllowed)
        assertContains(allowed.html, "<img src=\"https://t.example/p.gif\">")
        assertContains(allowed.html, MailDocuments.CSP_IMAGES)
        // Allowing images without any remote image keeps the closed policy.
        assertContains(shown("<p>só texto</p>", images = true).html, MailDocuments.CSP_BLOCKED)

        val m1 = Message(id = 1, bodyHtml = html)
        val m2 = Message(id = 2, bodyHtml = "<img src=\"https://t.example/only.png\">")
        // Each message is counted on its own, and only message 2, whose images are allowed, keeps
        // a live src.
        val conversation = ConversationDocuments.build(listOf(m1, m2), imagesAllowed = setOf(2L))
        assertEquals(mapOf(1L to 3, 2L to 1), conversation.remoteImages)
        // The blocked total is message 1's 3 images, and message 1 is listed as the one still
        // blocked.
        assertEquals(BlockedImages(3, setOf(1L)), BlockedImages.of(conversation, setOf(2L)))
        assertContains(conversation.html, "src=\"https://t.example/only.png\"")
        assertFalse(Regex("""\ssrc="https://t.example/p.gif"""").containsMatchIn(conversation.html))
    }

    @Test
    fun messageCssStaysInsideItsMessageAndLoadsNothing() {
        val css = """<style>@import url(https://evil.example/a.css); body{color:red}
            #main .a{background:url(https://t.example/x.png);-moz-binding:url(x.xml);width:expression(alert(1))}
            @font-face{font-family:x;src:url(https://evil.example/f.woff)}</style><div id="main">x</div>"""
        // scopeId m7 becomes the prefix for the message's ids and for every rewritten selector.
        val out = DisplayHtml.sanitize(css, imagesAllowed = false, scopeId = "m7")
        val style = out.html.substringAfter("<style>").substringBefore("</style>")
        assertFalse(style.contains("evil.example") || style.contains("t.example") || style.contains("expression("), style)
        // The body selector maps to the scope element itself.
        assertContains(style, "#m7{color:red}")
        // The url background becomes none, -moz-binding and expression are renamed to x-blocked,
        // and the image url is reported rather than loaded.
        assertContains(style, "#m7 #m7-main .a{background:none;x-blocked:none;width:x-blocked(alert(1))}")
        assertContains(out.html, "<div id=\"m7-main\">x</div>")
        assertEquals(listOf("https://t.example/x.png"), out.remoteImages)
        // Elements a message leaves open are all closed before the next message starts.
        assertEquals("<div><b><div>x</div></b></div>", DisplayHtml.sanitize("<div><b><div>x", false, "m8").html)
    }

    @Test
    fun sentDocumentKeepsAuthoredMarkupWithoutScriptingAndRestoresParkedImages() {
        // The input starts with empty paragraphs and holds a javascript link, an onclick, a
        // script, an iframe, a parked image and an expression style.
        val body = OutgoingMail.fromDocument(
            "<p><br></p><div>&nbsp;</div><p style=\"color:red\" onclick=\"x()\">Oi <a href=\"javascript:x()\">a</a> " +
                "<a href=\" https://ok.example\">b</a></p><script>alert(1)</script><iframe src=\"x\"></iframe>" +
                "<img data-wes-remote-src=\"https://t.example/p.png\" alt=\"p\"><p style=\"width:expression(alert(2))\">z</p>",
        )
        // The empty paragraphs vanish, the javascript href and the onclick are stripped, and the
        // script and iframe are removed. The parked image gets its src back. The expression style
        // is dropped whole while color:red is kept.
        assertEquals(
            "<p style=\"color:red\">Oi <a>a</a> <a href=\" https://ok.example\">b</a></p>" +
                "<img src=\"https://t.example/p.png\" alt=\"p\"><p>z</p>",
            body.html,
        )
        // The plain-text part carries the visible words of the body.
        assertContains(body.text, "Oi a b")
    }

    @Test
    fun editorMarkupBecomesTinyHtmlWithQuotedLines() {
        // A bold span becomes strong and a line starting with > becomes a blockquote. The unsafe
        // link keeps only its text, onclick goes, and the script and the empty em paragraph
        // vanish.
        val out = SendHtml.fromEditor(
            "<p>Oi</p><p>&gt; citado</p><p><span style=\"font-weight: 700\">forte</span> " +
                "<a href=\"javascript:x()\">ruim</a> <a href=\"https://ok.example\" onclick=\"x\">bom</a></p>" +
                "<script>alert(1)</script><p><em></em></p>",
        )
        assertEquals(
            "<p>Oi</p><blockquote><p>citado</p></blockquote><p><strong>forte</strong> ruim " +
                "<a href=\"https://ok.example\">bom</a></p>",
            out,
        )
    }
}
