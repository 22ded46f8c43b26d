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
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.ScrollArea

/**
 * Action that opens the code-template help. Null where nothing provides it.
 */
val LocalOpenTemplateHelp = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * Each key is shown verbatim as one row. A key may list several tags separated by spaces when they
 * share a description.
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

private const val EXAMPLE_ENGLISH = """{= hora < 12 ? 'Good morning' : 'Good afternoon' }, {nome:first}!"""

/**
 * Raw strings without trimIndent show their indentation exactly as written, so continuation lines
 * start at column zero and the inner indentation is what the user sees.
 */
private const val EXAMPLE_PLAN =
    """{% if (contato.plano) {
  escreva('Vi que você é do plano ' + contato.plano + '.');
} else {
  escreva('Ainda não encontrei um plano no seu cadastro.');
} %}"""

private const val EXAMPLE_STRINGS =
    """{= contato.email.substring(0, contato.email.indexOf('@')) }
{= (mensagem.assunto || '').toUpperCase() }"""

/**
 * Shared by tag columns and example blocks so template syntax always looks the same.
 */
private val mono =
    TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )

@Composable
fun TemplateHelpScreen() {
    // Shared scroll area (keeps the scrollbar).
    ScrollArea(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Section("Campos") { Rows(SIMPLE) }
        Section("Código") { Rows(CODE) }
        Section("Exemplos") {
            Example(EXAMPLE_GREETING)
            Example(EXAMPLE_ENGLISH)
            Example(EXAMPLE_PLAN)
            Example(EXAMPLE_STRINGS)
        }
    }
}

@Composable
private fun Section(
    title: String,
    content: @Composable () -> Unit,
) {
    // The top padding adds to the 10 dp spacing of the scroll area to separate sections.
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
    // One selection container around the whole list, so a drag can copy tags and descriptions
    // across several rows at once.
    SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val narrow = LocalNarrowWindow.current
            rows.forEach { (k, v) ->
                if (narrow) {
                    // When stacked, this bottom padding adds to the 4 dp spacing so each tag stays
                    // visually paired with its own description.
                    Column(
                        modifier = Modifier.padding(bottom = 4.dp),
                    ) {
                        Text(k, style = mono)
                        Text(v, style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    Row {
                        // The fixed 320 dp tag column keeps every description starting at the same
                        // x. Longer keys, such as the four mensagem tags, wrap inside it rather
                        // than pushing the description over.
                        Text(k, style = mono, modifier = Modifier.width(320.dp))
                        // Takes the remaining row width and wraps there.
                        Text(v, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun Example(code: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shape = MaterialTheme.shapes.small,
    ) {
        SelectionContainer {
            Text(code, style = mono, modifier = Modifier.padding(12.dp))
        }
    }
}
