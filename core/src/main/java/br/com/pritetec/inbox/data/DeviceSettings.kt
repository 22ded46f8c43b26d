package br.com.pritetec.inbox.data

import kotlinx.serialization.Serializable

/**
 * Preferências por dispositivo: layout das colunas, painel lateral e coluna de pastas
 * abertos/fechados, escalas de fonte, tema, escurecimento do e-mail, seções de ferramenta abertas,
 * itens recolhidos e o modo do cabeçalho do leitor.
 *
 * [columnWidths] guarda a largura escolhida de cada coluna redimensionável ([PaneColumn]);
 * ausente => vale o padrão da coluna — ver [width], que também prende o valor aos mínimo/máximo
 * da coluna.
 *
 * [fontScales] guarda o percentual escolhido por [FontArea]; ausente => 100 — ver [fontScale].
 *
 * [theme] é o tema escolhido (padrão [ThemeMode.System]). [darkenMail] liga a renderização do
 * corpo do e-mail com cores escuras (padrão desligado). [openTools] são os ids das seções de
 * ferramenta abertas; vazio = todas fechadas.
 *
 * [sidePanelOpen] é o estado do painel lateral: `false` => fechado.
 *
 * [folderColumnOpen] é o estado da coluna de pastas: `true` = expandida; `false` = recolhida.
 *
 * [readerHeaderReduced]: `false` (padrão) mostra o cabeçalho do leitor completo; `true` usa a
 * versão reduzida.
 */
@Serializable
data class DeviceSettings(
    val columnWidths: Map<PaneColumn, Int> = emptyMap(),
    val sidePanelOpen: Boolean = true,
    val folderColumnOpen: Boolean = true,
    val fontScales: Map<FontArea, Int> = emptyMap(),
    val theme: ThemeMode = ThemeMode.System,
    val darkenMail: Boolean = false,
    val openTools: List<String> = emptyList(),
    val collapsed: Set<String> = emptySet(),
    val readerHeaderReduced: Boolean = false,
) {
    /** Largura efetiva da coluna [column]: o já guardado, ou o padrão dela se nunca mexido,
     *  preso à faixa [PaneColumn.min]..[PaneColumn.max] da coluna. */
    fun width(column: PaneColumn): Int =
        (columnWidths[column] ?: column.default).coerceIn(column.min, column.max)

    /** Percentual efetivo de [area]: o já guardado, ou 100 se nunca mexido, passado por
     *  [FontScale.clamp]. */
    fun fontScale(area: FontArea): Int = FontScale.clamp(fontScales[area] ?: FontScale.DEFAULT)
}
