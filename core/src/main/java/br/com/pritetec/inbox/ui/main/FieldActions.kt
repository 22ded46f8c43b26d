package br.com.pritetec.inbox.ui.main

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Callbacks threaded through the read surface: opening URLs, viewing media
 * and loading images.
 */
class FieldActions(
    val openUrl: (String) -> Unit,
    val viewMedia: (cid: String, filename: String, media: List<String>) -> Unit,
    val loadImage: suspend (cid: String) -> ImageBitmap?,
)
