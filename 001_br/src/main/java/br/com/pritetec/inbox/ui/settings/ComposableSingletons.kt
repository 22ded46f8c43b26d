package br.com.pritetec.inbox.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import br.com.pritetec.inbox.editor.VariableFilters
import br.com.pritetec.inbox.ui.components.InfoText

/**
 * Conteúdo da área rolável da tela de ajuda das respostas prontas.
 */
internal object `ComposableSingletons$TemplateHelpScreenKt` {
    /**
     * The ColumnScope receiver stacks these sections vertically inside the scrollable area.
     */
    val lambda1555498602: @Composable ColumnScope.() -> Unit = {
                Text("Ajuda das respostas prontas", style = MaterialTheme.typography.headlineSmall)
                InfoText(
                    "Tudo isso é trocado na hora em que a resposta entra no e-mail. " +
                            "O que ficar sem valor continua no texto, destacado para revisar.",
                )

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
                    // The filter rows come from VariableFilters.HELP instead of being listed here.
                    Rows(VariableFilters.HELP)
                    // Filters run left to right, so ":first" trims the name before ":default"
                    // supplies "cliente" for a missing one.
                    Example(
                        "Olá, {nome:first}!   →   Olá, Maria!\n" +
                                "{nome:first:default=cliente}   →   cliente, quando não há nome\n" +
                                "{contato.plano:upper}   →   OURO",
                    )
                }

                Section("Sorteio") {
                    // The leading "|" in "{|, tudo bem}" makes the first option empty, so the
                    // insertion sometimes adds nothing.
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
                    // The thresholds are checked top to bottom, so each branch covers the hours
                    // from the previous limit up to its own. For example, hora 4 gives "Boa
                    // madrugada", 11 gives "Bom dia", 14 gives "Boa tarde" and 20 gives "Boa
                    // noite".
                    Example(
                        "{%\n" +
                                "  var s;\n" +
                                "  if (hora < 5) s = 'Boa madrugada';\n" +
                                "  else if (hora < 12) s = 'Bom dia';\n" +
                                "  else if (hora < 18) s = 'Boa tarde';\n" +
                                "  else s = 'Boa noite';\n" +
                                "%}{= s }, {nome:first}, {tudo bom|tudo bem|como vai você}?",
                    )
                    Example(
                        "{= hora < 12 ? 'Good morning' : 'Good afternoon' }, {nome:first}!",
                    )
                    // A block prints only what is passed to escreva. Here exactly one of the two
                    // sentences is written.
                    Example(
                        "{% if (contato.plano) {\n" +
                                "  escreva('Vi que você é do plano ' + contato.plano + '.');\n" +
                                "} else {\n" +
                                "  escreva('Ainda não encontrei um plano no seu cadastro.');\n" +
                                "} %}",
                    )
                    Example(
                        "{= contato.email.substring(0, contato.email.indexOf('@')) }\n" +
                                "{= (mensagem.assunto || '').toUpperCase() }",
                    )
                }

                Section("Limites") {
                    // These limits are display text only, and nothing in this screen enforces
                    // them.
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
