/*
 * Renders a fixed, scrollable help page for reply templates: where replies apply, placeholders,
 * filters, random choices, embedded JavaScript and limits. TemplateHelpScreen lays out titled
 * blocks through Section, fills them with tag/description tables through Rows and with monospace
 * samples through Example. All the texts are constants in this file, except the filter table,
 * which comes from VariableFilters.HELP. Rows reads LocalNarrowWindow to pick between a
 * side-by-side and a stacked layout. LocalOpenTemplateHelp only declares an optional open action
 * with a null default.
 */
package br.com.pritetec.inbox.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.pritetec.inbox.editor.VariableFilters
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.ScrollArea

/**
 * Action that opens the code-template help. Null where nothing provides it.
 */
val LocalOpenTemplateHelp = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * Placeholder/explanation pairs for the Variáveis table; one key string can list several
 * placeholders, as in the usuario and mensagem entries, and the whole key is shown in the
 * monospace column.
 */
private val SIMPLE =
    listOf(
        "{nome}" to "nome do contato (ou do remetente)",
        "{email}" to "e-mail do contato",
        "{projeto}" to "nome do projeto",
        "{data}" to "data de hoje",
        "{ticket}" to "ticket do contato, quando o projeto tem",
        "{assinatura}" to "a assinatura da conta (sai se a assinatura já estiver no e-mail)",
        "{contato.campo}" to "campo do contato no projeto, pelo key (ex.: {contato.plano})",
        "{cliente.campo}" to "usuário do projeto ligado ao contato: id, nome e os campos do perfil",
        "{usuario.nome} {usuario.email} {usuario.cargo}" to "quem está respondendo",
        "{mensagem.assunto} {mensagem.remetente} {mensagem.remetente_email} {mensagem.data}" to "o e-mail respondido",
    )

/**
 * Names and helpers available inside code blocks, shown by Rows in the code section below the two
 * InfoText lines.
 */
private val CODE =
    listOf(
        "contato, cliente, usuario, mensagem, projeto" to "os mesmos dados acima, como objetos (somente leitura)",
        "agora, hora, minuto" to "data/hora do seu computador (Date e números)",
        "escreva(...)" to "escreve texto no e-mail (dentro de {% %})",
        "escrevaHtml(...)" to "escreve HTML (passa pela limpeza do envio)",
        "sorteie(a, b, ...)" to "uma das opções",
        "primeiroNome(s)" to "primeira palavra com a inicial maiúscula",
    )

// Code examples.
private const val EXAMPLE_GREETING =
    """{%
  var s;
  if (hora < 5) s = 'Boa madrugada';
  else if (hora < 12) s = 'Bom dia';
  else if (hora < 18) s = 'Boa tarde';
  else s = 'Boa noite';
%}{= s }, {nome:first}, {tudo bom|tudo bem|como vai você}?"""

/**
 * Triple-quoted strings keep the braces and single quotes exactly as typed; a dollar sign here
 * would still start Kotlin string interpolation.
 */
private const val EXAMPLE_ENGLISH = """{= hora < 12 ? 'Good morning' : 'Good afternoon' }, {nome:first}!"""

/**
 * Shows a block that sends text to the e-mail only through escreva, matching the rule stated in
 * the code section's first InfoText.
 */
private const val EXAMPLE_PLAN =
    """{% if (contato.plano) {
  escreva('Vi que você é do plano ' + contato.plano + '.');
} else {
  escreva('Ainda não encontrei um plano no seu cadastro.');
} %}"""

/**
 * Two expressions on separate lines; the second falls back to an empty string with || '' so
 * toUpperCase is not called on a missing subject.
 */
private const val EXAMPLE_STRINGS =
    """{= contato.email.substring(0, contato.email.indexOf('@')) }
{= (mensagem.assunto || '').toUpperCase() }"""

/**
 * Shared by the tag column in Rows and by every Example, so tags and code samples look alike; a
 * 19sp line height for a 13sp font spaces multi-line samples.
 */
private val mono =
    TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )

/**
 * Takes no parameters and holds no state; sections appear in the order they are called below.
 */
@Composable
fun TemplateHelpScreen() {
    // Shared scroll area (keeps the scrollbar). The ColumnScope receiver stacks these sections
    // vertically inside the scrollable area.
    ScrollArea(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Ajuda das respostas prontas", style = MaterialTheme.typography.headlineSmall)
        InfoText(
            "Tudo isso é trocado na hora em que a resposta entra no e-mail. " +
                    "O que ficar sem valor continua no texto, destacado para revisar.",
        )

        // Each Pair becomes one row in Rows: the scope name on the left, what it covers on the
        // right.
        Section("Onde a resposta vale e quando entra sozinha") {
            Rows(
                listOf(
                    "Do projeto" to "só nos e-mails daquele projeto (os admins do projeto cuidam)",
                    "Pessoal" to "suas, nas contas sem projeto; marque \"usar em todos os projetos\" para valer em todas",
                    "Geral da empresa" to "todos os atendentes, em todos os projetos (o superadmin cuida)",
                    "Entrar sozinha" to "no começo (ex.: a saudação) ou no fim (ex.: o fecho), ao Responder e Responder a todos",
                ),
            )
            InfoText(
                "Várias automáticas entram em sequência: geral, depois do projeto, depois pessoal (pelo título).",
            )
        }

        Section("Variáveis") { Rows(SIMPLE) }

        Section("Filtros: depois de dois-pontos, em sequência") {
            // The filter rows follow whatever VariableFilters.HELP lists, while the Example below
            // is a fixed string written here.
            Rows(VariableFilters.HELP)
            // Three sample lines joined with \n into one Example; the monospace style keeps the
            // arrows lined up.
            Example(
                "Olá, {nome:first}!   →   Olá, Maria!\n" +
                        "{nome:first:default=cliente}   →   cliente, quando não há nome\n" +
                        "{contato.plano:upper}   →   OURO",
            )
        }

        Section("Sorteio") {
            // The braces and pipe in this text are plain characters; InfoText receives an ordinary
            // string.
            InfoText("Uma das opções a cada inserção, separadas por |. Opção vazia vale: {|, tudo bem}.")
            Example("{tudo bom|tudo bem|como vai você}?")
        }

        Section("Código (JavaScript): só admins do projeto escrevem") {
            InfoText(
                "{= expressão } põe o valor no texto. {% bloco %} roda comandos; " +
                        "o que vai ao e-mail é o que passar para escreva(...).",
            )
            InfoText(
                "Use o modo \"Código\" do cadastro da resposta: cores e números de linha, " +
                        "e o código aparece como você digitou.",
            )
            Rows(CODE)
            InfoText(
                "Todo o JavaScript padrão: substring, indexOf, split, replace, " +
                        "expressões regulares, Date, Math, JSON…",
            )
            // Each sample gets its own Surface, and ScrollArea's spacedBy(10.dp) separates them.
            Example(EXAMPLE_GREETING)
            Example(EXAMPLE_ENGLISH)
            Example(EXAMPLE_PLAN)
            Example(EXAMPLE_STRINGS)
        }

        Section("Limites") {
            InfoText(
                "Até 1 segundo por resposta (laço sem fim vira erro) e 200 mil caracteres " +
                        "escritos. Sem acesso a arquivos, rede ou ao resto do app.",
            )
            InfoText(
                "Erro de sintaxe aparece ao salvar (trecho e linha). Erro ao rodar aparece " +
                        "no editor, e a resposta não entra pela metade.",
            )
            InfoText(
                "Campo ausente é undefined: confira antes de usar (contato.plano ? … : …).",
            )
        }
    }
}

/**
 * Emits the title and content straight into the caller's column with no wrapper, so the content's
 * items are also spaced 10dp by ScrollArea; the title adds 8dp more above itself.
 */
@Composable
private fun Section(
    title: String,
    content: @Composable () -> Unit,
) {
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp),
    )
    content()
}

/** Tag / description pairs. Side by side on wide windows, stacked on narrow ones. */
@Composable
private fun Rows(rows: List<Pair<String, String>>) {
    // Wraps the whole table so tags and descriptions can be selected and copied.
    SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val narrow = LocalNarrowWindow.current
            rows.forEach { (k, v) ->
                if (narrow) {
                    // Stacked layout: the 4dp bottom padding plus the Column's 4dp spacing gives
                    // 8dp between entries, for example.
                    Column(
                        modifier = Modifier.padding(bottom = 4.dp),
                    ) {
                        Text(k, style = mono)
                        Text(v, style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    Row {
                        // Fixed 320dp tag column; weight(1f) comes from RowScope and gives the
                        // description the remaining width, wrapping it there.
                        Text(k, style = mono, modifier = Modifier.width(320.dp))
                        Text(v, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun Example(code: String) {
    // Full-width tinted box with a small rounded shape that sets each code sample apart from the
    // InfoText around it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shape = MaterialTheme.shapes.small,
    ) {
        SelectionContainer {
            // The 12dp padding sits inside the Surface, so the background extends around the
            // selectable text.
            Text(code, style = mono, modifier = Modifier.padding(12.dp))
        }
    }
}
