package br.com.pritetec.inbox.data

/** Colunas do painel da mailbox (largura padrão, mínimo, máximo). */
enum class PaneColumn(val default: Int, val min: Int, val max: Int) {
    /**
     * Each default sits inside its own min..max range.
     */
    Folders(240, 160, 480),
    List(400, 260, 720),
    Side(320, 240, 760);
}
