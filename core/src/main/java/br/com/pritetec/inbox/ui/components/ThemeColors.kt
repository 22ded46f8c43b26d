package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.html.ConversationTheme
import br.com.pritetec.inbox.html.MailTheme
import br.com.pritetec.inbox.ui.theme.LocalDarkTheme
import br.com.pritetec.inbox.ui.theme.LocalDeviceSettings

/** "#rrggbb" of the low 24-bit RGB of this colour (alpha discarded). */
fun Color.cssHex(): String {
    // toArgb gives a signed Int, negative when alpha is high; the mask keeps it non-negative so
    // toString has no minus sign. For example, 0x80FF0000 becomes 0xFF0000.
    val rgb = toArgb() and 0x00FFFFFF
    // toString drops leading zeros, so pad: 0x0000FF gives "ff", which becomes "#0000ff".
    return "#" + rgb.toString(16).padStart(6, '0')
}

/** Project this [ColorScheme] onto the base HTML bridge theme. */
fun ColorScheme.mailTheme(
    background: Color = surface,
    dark: Boolean = false,
    darken: Boolean = false,
): MailTheme = MailTheme(
    text = onSurface.cssHex(),
    background = background.cssHex(),
    link = primary.cssHex(),
    quote = onSurfaceVariant.cssHex(),
    dark = dark,
    darken = darken,
)

/** Base theme plus the conversation chrome (cards, quote fold, banners).
 *  @param dark the app theme (LocalDarkTheme); @param darken the device
 *  setting for darkening mail content. */
fun ColorScheme.conversationTheme(dark: Boolean = false, darken: Boolean = false): ConversationTheme =
    ConversationTheme(
        mail = mailTheme(dark = dark, darken = darken),
        muted = onSurfaceVariant.cssHex(),
        border = outlineVariant.cssHex(),
        surface = surfaceContainerHigh.cssHex(),
        danger = errorContainer.cssHex(),
        onDanger = onErrorContainer.cssHex(),
    )

/** Re-projected only when the scheme, the background, the app theme mode or
 *  the darken setting changes. */
@Composable
fun rememberMailTheme(background: Color = MaterialTheme.colorScheme.surface): MailTheme {
    val scheme = MaterialTheme.colorScheme
    val dark = LocalDarkTheme.current
    val darken = LocalDeviceSettings.current.darkenMail
    // background is a key because callers can pass a colour other than the scheme's surface.
    return remember(scheme, background, dark, darken) { scheme.mailTheme(background, dark, darken) }
}

/** Conversation theme for the current scheme, re-projected when the scheme,
 *  the app theme mode or the darken setting changes; flags Android hosts. */
@Composable
fun rememberConversationTheme(): ConversationTheme {
    val scheme = MaterialTheme.colorScheme
    val dark = LocalDarkTheme.current
    val darken = LocalDeviceSettings.current.darkenMail
    return remember(scheme, dark, darken) {
        // conversationTheme leaves touch at its default; only this call sets it.
        scheme.conversationTheme(dark, darken).copy(
            touch = currentPlatform() == Platform.Android,
        )
    }
}

/** Byte progress bar. */
@Composable
fun ByteProgress(received: Long, total: Long, modifier: Modifier = Modifier.fillMaxWidth()) {
    // The lambda is remembered per received/total pair. A total of zero or less shows 0 instead of
    // dividing by zero; 512 of 2048 gives 0.25.
    val progress = remember(received, total) {
        { if (total > 0L) (received.toFloat() / total.toFloat()) else 0f }
    }
    LinearProgressIndicator(progress = progress, modifier = modifier)
}
