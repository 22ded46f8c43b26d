package br.com.pritetec.inbox.api

import br.com.pritetec.inbox.html.MediaKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Helpers para campos que trazem mídia (`meta.type` ∈ {avatar, image, video, audio}).
 *
 * A regra de "é URL?" é estrita: só `http(s)`.
 */
object FieldMedia {

    /** `meta.type` que carrega o URL da foto do remetente. */
    const val AVATAR = "avatar"

    /** `meta.type` de imagem numa mensagem. */
    const val IMAGE = "image"

    /** `meta.type` de vídeo numa mensagem. */
    const val VIDEO = "video"

    /** `meta.type` de áudio numa mensagem. */
    const val AUDIO = "audio"

    /** `meta.type` de um link de apoio (URL que NÃO é mídia renderizável). */
    const val URL = "url"

    /** Os 4 tipos de mídia embutiveis. */
    val TYPES: Set<String> = setOf(AVATAR, IMAGE, VIDEO, AUDIO)

    private val HTTP = Regex("""^https?://\S+$""", RegexOption.IGNORE_CASE)

    /** value é URL válida (http/https)? */
    fun isUrl(text: String): Boolean = HTTP.matches(text.trim())

    /** `meta.type` de mídia → o [MediaKind] que o renderer sabe embutir. */
    fun kindOf(type: String): MediaKind = when (type) {
        // Any type other than video or audio, unknown ones included, maps to Image.
        VIDEO -> MediaKind.Video
        AUDIO -> MediaKind.Audio
        else -> MediaKind.Image // imagem + o avatar (que é sempre imagem)
    }

    /**
     * Nome de arquivo a partir da URL (ignora query/hash). Ex.:
     * "https://x/procedimento.pdf?t=1" → "procedimento.pdf".
     */
    fun fileName(url: String, kind: MediaKind): String {
        val base = url.substringBefore('#').substringBefore('?')
            .substringAfter("://").substringAfter('/', "").trimEnd('/')
            .substringAfterLast('/').ifBlank { "arquivo" }.take(80)
        // Any dot counts as an extension, so such a name is returned unchanged.
        if ('.' in base) return base
        val ext = when (kind) {
            MediaKind.Video -> ".mp4"
            MediaKind.Audio -> ".mp3"
            else -> ".jpg"
        }
        return base + ext
    }

    /**
     * O avatar do remetente, se a tela declarou um campo `meta.type == avatar`
     * com URL válida. Varre as chaves de [meta], segue o path em [data], e pega
     * o primeiro valor que é URL válida. `null` se não houver.
     *
     * Avatar `sensitive` NÃO é embutido como avatar.
     */
    fun avatarOf(data: JsonObject?, meta: Map<String, DataMeta>?): String? {
        if (data == null) return null
        // The first matching path in meta's iteration order wins.
        val avatarPaths = (meta ?: emptyMap())
            .filterValues { it.type == AVATAR && !it.sensitive }.keys
        for (path in avatarPaths) {
            var node: JsonElement? = data
            for (key in path.split('.')) {
                // Inside arrays only the first element is followed; a missing key or non-object
                // leaves node null for the rest of the path.
                node = ((if (node is JsonArray) node.firstOrNull() else node)
                    as? JsonObject)?.get(key)
            }
            val primitive = (if (node is JsonArray) node.firstOrNull() else node)
                as? JsonPrimitive ?: continue
            // Numbers, booleans and JSON null are skipped, not converted.
            if (!primitive.isString) continue
            val url = primitive.content.trim()
            if (isUrl(url)) return url
        }
        return null
    }
}
