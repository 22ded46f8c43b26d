package br.com.pritetec.inbox.ui.components

import androidx.compose.ui.graphics.Color
import br.com.pritetec.inbox.api.AvatarLook
import br.com.pritetec.inbox.api.IconSource
import java.util.Locale

/**
 * A ponte entre os dados do avatar ([AvatarLook]) e o que o círculo mostra. Tudo aqui é puro.
 */
object Avatars {

    /** O envelope: o avatar sem dados. */
    private val ENVELOPE = AvatarContent.Glyph(FaGlyph.Envelope)

    /**
     * O conteúdo de um avatar. `null` ou sem origem devolve o envelope.
     *
     * Imagem escolhida mas hash ausente devolve a [AvatarContent.Initial].
     */
    fun content(look: AvatarLook?): AvatarContent {
        if (look == null || look.source == null) return ENVELOPE
        val initial = initial(look.name)
        val glyph = ProjectIcons.byName(look.icon)?.glyph
        return when {
            look.source.isImage && look.imageHash != null -> AvatarContent.Image(look.owner, look.imageHash, initial)
            look.source == IconSource.Glyph && glyph != null -> AvatarContent.Glyph(glyph)
            // Sem imagem nem glifo: a(s) letra(s).
            else -> AvatarContent.Initial(initial)
        }
    }

    /**
     * A letra, ou as duas letras, que dão nome a uma iniciativa.
     *
     * Duas palavras significativas dão a primeira letra da primeira e da última: "Copa 2026" vira
     * **C2**. Conectores não contam, a menos que só haja eles. Uma palavra dá as duas primeiras
     * letras, ou as duas primeiras maiúsculas dela.
     */
    fun initial(name: String): String {
        val text = name.trim()
        // Um título sem espaço e com `@` é um e-mail: uma letra de cada lado da arroba.
        val mail = text.indexOf('@')
        if (mail > 0 && ' ' !in text) return listOf(
            text.substring(0, mail).firstChar(),
            text.substring(mail + 1).firstChar(),
        ).joinToString("").ifEmpty { "?" }
        val words = text.split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotEmpty)
        val significant = words.filter { it.lowercase(Locale.ROOT) !in CONNECTORS }
        val line = significant.takeIf(List<String>::isNotEmpty) ?: words
        return when {
            line.isEmpty() -> "?"
            line.size > 1 -> line.first().firstChar() + line.last().firstChar()
            else -> oneWord(line.first())
        }
    }

    private fun oneWord(word: String): String {
        val capitals = word.filter(Char::isUpperCase).takeIf { it.length in 2..<word.length }?.take(2)
        return capitals ?: word.take(2).uppercase(Locale.ROOT)
    }

    private fun String.firstChar(): String =
        firstOrNull(Char::isLetterOrDigit)?.toString()?.uppercase(Locale.ROOT).orEmpty()

    /** As palavras não significativas de um título: sobrevivem como palavra mas não assinam o nome. */
    private val CONNECTORS = setOf("de", "da", "do", "das", "dos", "e", "em", "the", "of", "and")

    /** A cor de fundo de um avatar. Sem dados, ou sem origem, é o neutro — nunca nula. */
    fun background(look: AvatarLook?): Color =
        if (look == null || look.source == null) ProjectPalette.neutral.color
        else ProjectPalette.background(look.color, look.seed)
}
