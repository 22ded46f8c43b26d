/*
 * Renders an email body in Compose as selectable styled text. The HTML body goes through
 * AnnotatedHtml, and the plain bodyText is used when the HTML is blank or rendering throws. When
 * the document allows images, the remote image URLs are collected from a blocked-sanitized copy of
 * the HTML. Each one is shown below the text, loaded on demand through the injected platform
 * actions.
 */
package br.com.pritetec.inbox.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.html.AnnotatedHtml
import br.com.pritetec.inbox.html.DisplayHtml
import br.com.pritetec.inbox.html.HtmlText
import br.com.pritetec.inbox.html.MailDocument

// Corpo do e-mail em Compose (renderiza via AnnotatedString).
//
// MODO SEGURO (e-mail NÃO é input garantido): qualquer falha de render devolve o
// texto nu — nunca crash.
class ComposeMailBodyView(private val platform: PlatformActions) : MailBodyView {

    @Composable
    override fun Show(
        message: Message,
        document: MailDocument,
        onLink: (String) -> Unit,
        onWheel: (Float) -> Unit,
        modifier: Modifier,
    ) {
        val linkColor = androidx.compose.material3.MaterialTheme.colorScheme.primary
        val quoteColor = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        // Prefere o HTML; se estiver vazio ou o render falhar, usa o bodyText.
        val html = message.bodyHtml

        // The rendered string is cached per message id, HTML and link color, so recomposition does
        // not re-render the HTML each time.
        val annotated = remember(message.id, html, linkColor) {
            if (!html.isNullOrBlank()) {
                // runCatching turns any exception from the renderer into the plain-text fallback,
                // and a null bodyText becomes an empty string.
                runCatching { br.com.pritetec.inbox.html.AnnotatedHtml.render(html, linkColor, quoteColor, onLink) }
                    .getOrElse { AnnotatedString(message.bodyText ?: "") }
            } else {
                AnnotatedString(message.bodyText ?: "")
            }
        }

        Column(modifier.then(Modifier)) {
            SelectionContainer {
                Text(
                    text = annotated,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                )
            }

            // Remote images appear only when the document permits them, so blocked mail never
            // triggers network fetches from here.
            if (document.imagesAllowed) {
                // The URLs are read from the body sanitized as blocked, which keeps them in `data-wes-remote-src`.
                val remote = remember(html) { HtmlText.remoteImages(html?.let { DisplayHtml.sanitize(it, false).html }) }
                // Images are stacked 8dp below the text with 6dp between them, in the order the
                // URLs were extracted.
                Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    remote.forEach { url -> RemoteImage(url) }
                }
            }
        }
    }

    @Composable
    private fun RemoteImage(url: String) {
        // Carrega bytes remotos sob demanda (só chamado com imagens permitidas);
        // enquanto não há bitmap, mostra a URL.
        val bitmap by androidx.compose.runtime.produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, url) {
            // produceState restarts this block when the URL changes. If the fetch yields null
            // bytes, the value stays null and the URL text remains.
            val bytes = platform.fetchRemoteImage(url)
            value = bytes?.let { platform.decodeImage(it) }
        }
        val b = bitmap
        if (b != null) {
            // Fit scales the bitmap to lie within 640 by 480 dp and keeps its aspect ratio.
            Image(
                bitmap = b,
                contentDescription = null,
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .heightIn(max = 480.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Only the first 80 characters of the URL are shown, so a 200-character URL is cut to
            // 80.
            Text(
                text = url.take(80),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            )
        }
    }
}
