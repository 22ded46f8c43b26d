/*
 * Renders field values that are links, media lists and avatar photos, and wires their taps to
 * actions from the view model. ProvideFieldActions builds one FieldActions object per view model,
 * with a photo cache keyed by URL, and publishes it through LocalFieldActions. Each view reads
 * that local. When it is null, links fall back to selectable plain text, and media buttons and
 * avatars become non-clickable. Test tags join a prefix with the field key and, for lists, the
 * item index.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.html.VideoLinks
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Tip

/**
 * The link tag is this prefix followed by the field key.
 */
const val FIELD_LINK_TAG_PREFIX: String = "field-link-"

/**
 * Media tags are this prefix, the key, a dash and the index, so key "k" at index 0 gives
 * "field-media-k-0".
 */
const val FIELD_MEDIA_TAG_PREFIX: String = "field-media-"

/**
 * Avatar tags follow the same pattern as media tags: prefix, key, dash, index.
 */
const val FIELD_AVATAR_TAG_PREFIX: String = "field-avatar-"

/** Actions for field values; null when no provider is installed. */
val LocalFieldActions: ProvidableCompositionLocal<FieldActions?> = staticCompositionLocalOf { null }

/**
 * The actions and their photo cache are remembered per vm, so a new view model gets a new cache.
 */
@androidx.compose.runtime.Composable
fun ProvideFieldActions(vm: MainViewModel, content: @androidx.compose.runtime.Composable () -> kotlin.Unit) {
    val actions: FieldActions = remember(vm) {
        // getOrPut treats a stored null as missing, so a failed fetch or decode is tried again on
        // the next request for that URL.
        val photos = mutableMapOf<String, androidx.compose.ui.graphics.ImageBitmap?>()
        FieldActions(
            openUrl = vm.platform::openUrl,
            viewMedia = vm.attachments::viewRemote,
            loadImage = { url ->
                photos.getOrPut(url) { vm.platform.fetchRemoteImage(url)?.let(vm.platform::decodeImage) }
            },
        )
    }
    // Every LinkValue, MediaIcons and AvatarPhoto inside content reads these actions.
    androidx.compose.runtime.CompositionLocalProvider(LocalFieldActions provides actions) { content() }
}

/**
 * With actions present, the full URL goes in the tooltip and a shortened form is shown underlined
 * and clickable. Otherwise the URL is shown as it is, in selectable text.
 */
@androidx.compose.runtime.Composable
internal fun LinkValue(key: String, url: String) {
    val actions = LocalFieldActions.current
    // Without actions there is nothing to open, so the URL stays selectable for copying.
    if (actions == null) {
        SelectionContainer { Text(url, style = MaterialTheme.typography.bodyMedium) }
        return
    }
    Tip(url) {
        Text(
            url.removePrefix("https://").removePrefix("http://").trimEnd('/'),
            modifier = Modifier
                .testTag("$FIELD_LINK_TAG_PREFIX$key")
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable { actions.openUrl(url) },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
            textDecoration = TextDecoration.Underline,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Row of media buttons, one per URL. Images open with the whole list in the
 *  viewer; other media open on their own. */
@androidx.compose.runtime.Composable
internal fun MediaIcons(key: String, type: String, urls: List<String>) {
    val actions = LocalFieldActions.current
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The index feeds both the test tag and the "n de total" numbering in the tooltip.
        urls.forEachIndexed { idx, url ->
            val tip = mediaTip(type, url, idx, urls.size)
            Tip(tip) {
                Surface(
                    modifier = Modifier
                        .size(36.dp)
                        .testTag("$FIELD_MEDIA_TAG_PREFIX$key-$idx")
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickable(enabled = actions != null) {
                            // An image passes the whole URL list so the viewer can page through
                            // all of them. Any other type passes a one-item list.
                            actions?.viewMedia(url, type, if (type == "image") urls else listOf(url))
                        },
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        FaIcon(
                            mediaGlyph(type, url), tip, tint = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A video whose link VideoLinks.embed accepts gets Play, and any other video gets Film. Every type
 * besides video and audio, unknown ones included, gets Image.
 */
private fun mediaGlyph(type: String, url: String): FaGlyph = when (type) {
    "video" -> if (VideoLinks.embed(url) != null) FaGlyph.Play else FaGlyph.Film

    "audio" -> FaGlyph.Music

    else -> FaGlyph.Image
}

/**
 * Numbering is added only for lists: index 0 of 3 images gives "Ver a foto 1 de 3", while a single
 * image gives just "Ver a foto".
 */
private fun mediaTip(type: String, url: String, idx: Int, total: Int): String {
    val what = when (type) {
        "video" -> if (VideoLinks.embed(url) != null) "Tocar o vídeo" else "Tocar o vídeo (arquivo)"
        "audio" -> "Ouvir o áudio"
        else -> "Ver a foto"
    }
    return if (total > 1) "$what ${idx + 1} de $total" else what
}

/** Every avatar in a single row, in list order. */
@androidx.compose.runtime.Composable
internal fun AvatarRow(key: String, urls: List<String>) {
    // Each avatar's tag is key-index, and each one receives the full list so a tap opens the
    // viewer over the whole row.
    Row(
        modifier = Modifier.padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) { urls.forEachIndexed { idx, url -> AvatarPhoto("$key-$idx", url, urls) } }
}

/** A fixed 72dp circular photo, cropped to fill. Tapping opens the viewer with
 *  all photos of the row. */
@androidx.compose.runtime.Composable
private fun AvatarPhoto(tag: String, url: String, all: List<String>) {
    val actions = LocalFieldActions.current
    // The state starts at null and reloads whenever url or actions change. Without actions it
    // stays null, so the placeholder is shown.
    val photo by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, url, actions) {
        value = actions?.loadImage?.invoke(url)
    }
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier
            .size(72.dp)
            .testTag("$FIELD_AVATAR_TAG_PREFIX$tag")
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(enabled = actions != null) {
                actions?.viewMedia(url, "image", all)
            },
        shape = CircleShape,
        color = colors.surfaceContainerHigh,
        shadowElevation = 2.dp,
    ) {
        // Copying into a local gives a plain value that can be smart-cast to non-null.
        val shown = photo
        if (shown != null) {
            Image(
                bitmap = shown,
                contentDescription = "Foto",
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The placeholder user glyph shows while the photo loads, when loading yields null, or
            // when no actions are installed.
            Box(contentAlignment = Alignment.Center) {
                FaIcon(
                    FaGlyph.User, null,
                    size = MaterialTheme.typography.headlineSmall.fontSize, tint = colors.onSurfaceVariant,
                )
            }
        }
    }
}
