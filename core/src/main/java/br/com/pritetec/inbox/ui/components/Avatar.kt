package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.api.AvatarLook
import br.com.pritetec.inbox.data.IconImages
import org.jetbrains.compose.resources.decodeToImageBitmap

/** Sizes, as a multiple of the body text size. */
const val AVATAR_LARGE = 2.5f

const val AVATAR_SMALL = 1.5f

// The glyph fills a larger share of its disc, and a single letter is drawn
// larger than several. Secondary strokes of the mark are lighter.
private const val GLYPH_RATIO = 0.48f
private const val INITIAL_RATIO = 0.46f
private const val INITIALS_RATIO = 0.38f
private const val IMAGE_MARGIN = 0.12f
private const val GLYPH_SECONDARY_ALPHA = 0.55f

/** Source of project images for avatars; null when none is provided. */
internal val LocalIconImages = staticCompositionLocalOf<IconImages?> { null }

/**
 * Decodes the largest image held in the ICO [bytes]. Null when there is none
 * or it can't be decoded.
 */
internal fun decodeIconImage(bytes: ByteArray): ImageBitmap? =
    IcoImage.largest(bytes)?.let { image ->
        runCatching { image.decodeToImageBitmap() }.getOrNull()
    }

/**
 * Bitmap for this avatar's image, requested from [LocalIconImages] and
 * remembered across recompositions. Null until loaded, and the whole time
 * without a provider in the composition.
 */
@Composable
private fun rememberImage(content: AvatarContent.Image): ImageBitmap? {
    val images = LocalIconImages.current ?: return null
    // Keyed on the hash only, so a changed owner with the same hash sends no new request.
    LaunchedEffect(content.hash) { images.request(content.owner, content.hash) }
    val bytes = images.bytes.collectAsState().value[content.hash]
    // Decoding reruns only when the hash or its bytes change. Missing bytes give null.
    return remember(content.hash, bytes) { bytes?.let(::decodeIconImage) }
}

/**
 * Round avatar drawn from a service-described [look]. Loads the project's
 * image when the composition provides a [LocalIconImages].
 * [scale] is a multiple of the body text size; [size], [sizeFactor] and [emoji] are other names
 * for it, as some screens pass it.
 */
@Composable
fun Avatar(
    look: AvatarLook?,
    modifier: Modifier = Modifier,
    scale: Float = AVATAR_LARGE,
    contentDescription: String? = null,
    size: Float = scale,
    sizeFactor: Float = size,
    emoji: Float = sizeFactor,
) {
    val scale = emoji
    val body = MaterialTheme.typography.bodyLarge
    // Deriving the size from the body font size makes the avatar follow the user's text scaling.
    // For example, 16sp × 1.5 is 24sp, converted to dp.
    val size = with(LocalDensity.current) { (body.fontSize * scale).toDp() }
    val content = Avatars.content(look)
    val image = (content as? AvatarContent.Image)?.let { rememberImage(it) }
    // Behind a loaded image the disc is white rather than the look's colour, and the foreground
    // colour follows whichever background is used.
    val background = if (image != null) Color.White else Avatars.background(look)
    val foreground = ProjectPalette.onColor(background)
    // Child semantics are cleared so a fallback letter isn't read out. The avatar is announced as
    // one image, with no label when contentDescription is null.
    val semantics = modifier.clearAndSetSemantics {
        contentDescription?.let { this.contentDescription = it }
        role = Role.Image
    }
    Box(
        modifier = semantics.size(size).clip(CircleShape).background(background),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // The image is inset by 12% of the disc on each side. A 40dp disc leaves 30.4dp for
            // it.
            image != null -> Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(size * IMAGE_MARGIN),
                contentScale = ContentScale.Fit,
            )
            content is AvatarContent.Glyph -> FaIcon(
                content.glyph,
                null,
                fontSize = body.fontSize * scale * GLYPH_RATIO,
                tint = foreground,
                secondaryAlpha = GLYPH_SECONDARY_ALPHA,
            )
            else -> {
                // Reached for an Initial, or for an Image whose bitmap is still null (not loaded,
                // undecodable, or no provider), which shows its fallback text in the meantime.
                val letter = (content as? AvatarContent.Initial)?.letter
                    ?: (content as AvatarContent.Image).fallback
                // With a 16sp body and scale 2.5 the disc is 40 units wide, so one letter is
                // 18.4sp and several are 15.2sp.
                val ratio = if (letter.length > 1) INITIALS_RATIO else INITIAL_RATIO
                // Setting the line height to the font size adds no extra leading, so the text
                // centres in the disc.
                val textSize = body.fontSize * scale * ratio
                Text(
                    letter,
                    color = foreground,
                    style = TextStyle(
                        fontSize = textSize,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = textSize,
                    ),
                )
            }
        }
    }
}

/**
 * Avatar plus title/subtitle heading. [scale] = null omits the avatar.
 */
@Composable
fun AvatarHeading(
    look: AvatarLook?,
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
    scale: Float? = AVATAR_LARGE,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        scale?.let { Avatar(look, scale = it) }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            subtitle?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}
