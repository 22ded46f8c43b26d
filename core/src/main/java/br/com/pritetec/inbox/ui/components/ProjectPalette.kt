package br.com.pritetec.inbox.ui.components

import androidx.compose.ui.graphics.Color
import kotlin.math.pow

/**
 * Paleta fixa de cores de projeto.
 */
object ProjectPalette {
    /** Paleta principal de seleção. */
    val colors: List<ProjectColor> = listOf(
        ProjectColor("#D32F2F", "Vermelho"),
        ProjectColor("#B85C00", "Laranja"),
        ProjectColor("#827717", "Oliva"),
        ProjectColor("#2E7D32", "Verde"),
        ProjectColor("#00796B", "Verde-azulado"),
        ProjectColor("#007C89", "Ciano"),
        ProjectColor("#1976D2", "Azul"),
        ProjectColor("#5468C4", "Índigo"),
        ProjectColor("#7E57C2", "Roxo"),
        ProjectColor("#A04CBA", "Magenta"),
        ProjectColor("#D81B60", "Rosa"),
        ProjectColor("#86685D", "Marrom"),
    )

    val neutral: ProjectColor = ProjectColor("#64707D", "Neutro")

    /** Limite WCAG AA para conteúdo de texto/ícones. */
    const val MIN_CONTRAST: Double = 4.5

    // #RRGGBB hexadecimal; aceita dígitos maiúsculos, minúsculos ou mistos como "#d32f2f".
    private val HEX = Regex("^#[0-9a-fA-F]{6}$")

    /**
     * Interpreta um "#RRGGBB" como [Color]. Nulo para entrada ausente ou malformada; use [forSlug] depois.
     */
    fun parse(hex: String?): Color? {
        // Three-digit and eight-digit forms do not match and give null.
        if (hex == null || !HEX.matches(hex)) return null
        // Alpha is forced opaque: "#D32F2F" becomes 0xFFD32F2F.
        return Color(0xFF000000 or hex.substring(1).toLong(16))
    }

    /**
     * Cor fixa com base em [slug] quando o projeto não tem cor própria: o mesmo código sempre recebe a mesma.
     */
    fun forSlug(slug: String): ProjectColor {
        var hash = 0
        // This is the same formula as String.hashCode, with silent Int overflow, so the result
        // depends only on the slug and is the same across runs.
        for (ch in slug) hash = 31 * hash + ch.code
        // Kotlin % keeps the sign of a negative hash, and adding the size then reducing again
        // lands in 0..11. For example, a hash of -5 gives -5, then 7, then 7.
        val index = ((hash % colors.size) + colors.size) % colors.size
        return colors[index]
    }

    /**
     * Cor de FUNDO do projeto: [color] interpretado, ou a cor estável de [slug]. Sai exatamente do valor da paleta;
     * qualquer conteúdo legível em cima é tratado por [onColor].
     */
    fun background(color: String?, slug: String): Color = parse(color) ?: forSlug(slug).color

    /**
     * Cor de CONTEÚDO (rótulo/ícone) sobre o fundo do projeto: branca se alcançar [MIN_CONTRAST] contra
     * [background], senão quase preta.
     */
    fun onColor(background: Color): Color {
        val white = Color.White
        val nearBlack = Color(0xFF16191D)
        return if (contrast(white, background) >= MIN_CONTRAST) white else nearBlack
    }

    /** Razão de contraste WCAG entre [a] e [b] (1–21). */
    fun contrast(a: Color, b: Color): Double {
        val l1 = listOf(luminance(a), luminance(b)).sortedDescending()
        // The 0.05 offset keeps pure black from dividing by zero, and white against black gives
        // 1.05 / 0.05 = 21.
        return (l1[0] + 0.05) / (l1[1] + 0.05)
    }

    /** Luminância relativa de uma [c] (alfa ignorado), por canal WCAG. */
    fun luminance(c: Color): Double {
        fun channel(v: Float): Double {
            return if (v <= 0.04045f) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * channel(c.red) + 0.7152 * channel(c.green) + 0.0722 * channel(c.blue)
    }
}
