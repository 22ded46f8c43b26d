package br.com.pritetec.inbox.html

/**
 * Quadro de formatacao de uma tag: tamanho e familia de fonte lidos do estilo
 * inline ou, para `<font>`, dos atributos `size` e `face`.
 */
class Frame(
    val name: String,
    val size: Int?,
    val family: String?,
) {
    companion object {
        fun of(tag: HtmlTag): Frame {
            // Attribute names are lowercased and values entity-decoded; with duplicate names the
            // last one wins.
            val attrs = tag.attrs.associate { (k, v) -> k.lowercase() to v?.let { HtmlEscape.decodeEntities(it) } }
            val decls = (attrs["style"] ?: "").split(';').mapNotNull { d ->
                val p = d.split(':', limit = 2)
                // Only the first colon splits, so values containing ':' survive intact.
                if (p.size == 2) p[0].trim().lowercase() to p[1] else null
            }.toMap()
            // Style wins over size and face, which count only on a font tag.
            val size = decls["font-size"]?.let(FontSizes::cssPx)
                ?: attrs["size"]?.takeIf { tag.name == "font" }?.let(FontSizes::fontAttrPx)
            val family = decls["font-family"]?.let(FontNormalizer::familyValue)
                ?: attrs["face"]?.takeIf { tag.name == "font" }?.let(FontNormalizer::familyValue)
            return Frame(tag.name, size, family)
        }
    }
}
