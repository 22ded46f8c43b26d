package br.com.pritetec.inbox.ui.components

import br.com.pritetec.inbox.api.AvatarOwner

/**
 * O que um avatar mostra dentro do círculo. Uma descrição pura de dados, sem tamanho.
 */
sealed interface AvatarContent {

    /** A imagem da origem. [hash] identifica a imagem; [fallback] são as iniciais do nome. */
    data class Image(val owner: AvatarOwner, val hash: String, val fallback: String): AvatarContent

    /** Glifo Font Awesome. */
    data class Glyph(val glyph: FaGlyph): AvatarContent

    /** Uma ou duas letras. */
    data class Initial(val letter: String): AvatarContent
}
