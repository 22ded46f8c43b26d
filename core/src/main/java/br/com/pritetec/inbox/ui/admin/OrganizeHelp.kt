/*
 * Renders a static help page that explains four ways of organizing mail (folder, tag, project
 * category and filter) and when to use each. All of the text lives in the three top-level lists.
 * OrganizeHelp walks these lists in order and turns each entry into a card or a row, so changing a
 * list is enough to change the page. Item and Paragraph give every row and paragraph the same
 * typography. The only input is onBack, used by the header's back button.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.SectionCard

/**
 * Each entry becomes one SectionCard, in list order, showing its icon, its title, its subtitle as
 * the card description and its body text as a paragraph.
 */
private val CONCEPTS = listOf(
    Concept(
        FaGlyph.Folder, "Pasta", "Uma por mensagem · no servidor de e-mail",
        "O lugar de verdade da mensagem no servidor de e-mail: o Thunderbird e o celular também veem. " +
            "Cada mensagem fica em uma pasta só. Use para tirar da Entrada o que tem lugar próprio " +
            "(ex.: Clientes, Notas fiscais). Quem cria é quem administra a conta.",
    ),
    Concept(
        FaGlyph.Tag, "Etiqueta", "Várias por mensagem · só no WeS Inbox",
        "Marca com nome e cor para enxergar na lista sem tirar a mensagem do lugar (ex.: VIP, " +
            "Aguardando cliente), como as categorias com cor do Outlook e os marcadores do Gmail. " +
            "Pode ser só sua, da conta ou do projeto.",
    ),
    Concept(
        FaGlyph.Building, "Categoria do projeto", "Uma por conversa · definida pelo projeto",
        "O assunto do atendimento como o projeto entende (Financeiro, Suporte, Orçamento). Vem do " +
            "formulário do site, de palavras-chave, da IA ou da escolha manual, e escolhe as respostas " +
            "prontas que aparecem primeiro e a orientação da IA. Quem cria é o admin do projeto.",
    ),
    Concept(
        FaGlyph.Filter, "Filtro", "Roda sozinho na chegada",
        "Regra que roda quando o e-mail chega: se as condições baterem (De, assunto, corpo, veio do " +
            "formulário do projeto…), faz as ações (mover para uma pasta, pôr etiqueta ou categoria, " +
            "marcar como lida, arquivar…). Os filtros do projeto rodam antes dos da conta, de cima para " +
            "baixo; “Parar aqui” impede os seguintes. “Aplicar agora” vale também para as mensagens que " +
            "já chegaram.",
    ),
)

/**
 * Question-to-answer pairs for the "Qual usar?" card; the first element is shown in bold as the
 * lead and the second as the text beneath it.
 */
internal val WHICH = listOf(
    "Quero tirar da Entrada" to "Pasta (e um filtro que move para ela).",
    "Quero destacar sem mover" to "Etiqueta.",
    "Quero saber do que trata o atendimento e ver as respostas prontas certas" to "Categoria do projeto.",
    "Quero que aconteça sozinho" to "Filtro.",
)

/**
 * Steps carry no numbers of their own; they are numbered from their list index when rendered, so
 * inserting or reordering an entry renumbers every step after it.
 */
internal val CATEGORY_STEPS = listOf(
    "Em Contas e projetos → Categorias, escolha o projeto e clique em “Nova categoria” (é preciso ser admin do projeto).",
    "Dê o nome (ex.: Financeiro) e confira o identificador (slug, ex.: financeiro).",
    "Em “Valores do formulário”, ponha o que o formulário do site manda no cabeçalho " +
        "X-WesInbox-Category (kit laravel-wes-inbox): o slug ou o valor do campo de assunto do " +
        "formulário, ex.: financeiro, boleto, segunda via. O e-mail assinado pelo projeto com esse " +
        "valor cai na categoria sozinho (origem: formulário).",
    "Em “Palavras-chave”, ponha palavras do assunto ou do corpo (ex.: boleto, nota fiscal). Sem o " +
        "cabeçalho do formulário, a palavra-chave encontrada escolhe a categoria (origem: regra).",
    "Em “Orientação para a IA”, diga como responder nessa categoria. A IA também pode sugerir a " +
        "categoria; o atendente confirma.",
    "A categoria é dada uma vez, no primeiro e-mail da conversa. Para trocar à mão: no cabeçalho da " +
        "leitura, no menu da conversa na lista ou na barra de seleção.",
    "Para regras mais finas, crie um filtro com a ação “Pôr a categoria do projeto” (ela não troca " +
        "uma categoria escolhida à mão). A condição “Veio do formulário do projeto (assinatura " +
        "conferida)” separa só o que veio do site de verdade: spam não forja essa assinatura.",
)

/**
 * Builds the page top to bottom: header, one card per concept, the decision card, then the
 * numbered steps card. It keeps no state of its own.
 */
@Composable
fun OrganizeHelp(onBack: () -> Unit) {
    // Sections.gap spaces the header and every card evenly, so no card adds its own outer margin
    // here.
    Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
        PageHeader(
            title = "Como organizar",
            description = "Pasta, etiqueta, categoria do projeto e filtro: o que é cada um e quando usar",
            icon = FaGlyph.CircleQuestion,
        ) {
            // On narrow windows the back button is not shown in the header
            if (!LocalNarrowWindow.current) {
                // onBack is invoked only from this button, so on narrow windows nothing in this
                // page calls it.
                TextButton(onClick = onBack) { Text("Voltar") }
            }
        }

        CONCEPTS.forEach { concept ->
            SectionCard(
                concept.title,
                icon = concept.icon,
                description = concept.subtitle,
            ) {
                Paragraph(concept.text)
            }
        }

        SectionCard("Qual usar?", icon = FaGlyph.CircleQuestion) {
            // Destructures each Pair; passing the question as a non-null lead makes Item show it
            // in bold above the answer.
            WHICH.forEach { (question, answer) ->
                Item("→", question, answer)
            }
        }

        SectionCard(
            "Passo a passo: categorias do projeto",
            icon = FaGlyph.ListOl,
            description = "Do formulário do site até a resposta pronta",
        ) {
            // i is zero-based, so the first step shows as "1." and the seventh as "7."; the null
            // lead means each step is only a marker plus text.
            CATEGORY_STEPS.forEachIndexed { i, step ->
                Item("${i + 1}.", null, step)
            }
        }
    }
}

/**
 * Shared body style for the concept texts and for the text part of every Item, so a change to
 * color or typography here affects both.
 */
@Composable
private fun Paragraph(text: String) {
    Text(
        text, color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Lays out one list row as a fixed-width marker beside a text column that takes the remaining
 * width; lead is optional bold text placed above the body.
 */
@Composable
internal fun Item(mark: String, lead: String?, text: String) {
    // Top alignment keeps the marker level with the first line when the text wraps onto several
    // lines.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 22 dp width lines up the text column of every row, whether the mark is "→" or
        // "7.".
        Text(
            mark, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(22.dp),
        )
        // weight(1f) gives this column all the width left after the marker and the 8 dp gap, so
        // long steps wrap inside the card.
        Column(Modifier.weight(1f)) {
            if (lead != null) {
                Text(
                    lead, fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Paragraph(text)
        }
    }
}
