package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Tag de teste do botão "voltar" do painel de detalhe da [PhoneMasterDetail]. */
const val MASTER_DETAIL_BACK_TAG = "master-detail-back"

/**
 * Abre o painel de detalhe a partir da lista de [PhoneMasterDetail]; é nulo fora dela.
 */
val LocalOpenDetail: ProvidableCompositionLocal<(() -> Unit)?> = compositionLocalOf { null }

/**
 * Layout mestre-detalhe de **uma coluna**: mostra a lista até [detailKey] mudar para um valor
 * não nulo, aí troca para o painel de detalhe (de rolagem própria, via [ScrollArea]); o botão
 * "voltar" (ou o voltar do sistema) devolve à lista.
 */
@Composable
fun PhoneMasterDetail(
    detailKey: Any?,
    list: @Composable ColumnScope.() -> Unit,
    detail: @Composable ColumnScope.() -> Unit,
) {
    // Starts on the list even when detailKey is already non-null on first composition, because
    // lastKey starts equal to it, so only a later change opens the detail.
    var showing by remember { mutableStateOf(false) }
    // Quando [detailKey] muda, mostra o detalhe se há seleção e volta à lista se ela foi limpa.
    var lastKey by remember { mutableStateOf(detailKey) }
    // Reacts only to a change. Reselecting the same key after going back does not reopen the
    // detail; the list must call LocalOpenDetail for that.
    if (detailKey != lastKey) {
        lastKey = detailKey
        showing = detailKey != null
    }
    // Remembered so the system back registration gets the same handler on every recomposition.
    val onBack = remember { { showing = false } }
    SystemBack.Register(enabled = showing, onBack = onBack)

    if (showing) {
        // Barra com o botão "voltar" acima do detalhe rolável.
        Column(Modifier.fillMaxSize()) {
            TextButton(
                onClick = remember { { showing = false } },
                modifier = Modifier
                    .padding(start = 4.dp)
                    .testTag(MASTER_DETAIL_BACK_TAG),
            ) { Text("Voltar") }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // weight(1f) gives the scroll area only the height left below the bar and divider.
            ScrollArea(
                Modifier.fillMaxWidth().weight(1f),
                PaddingValues(horizontal = 12.dp, vertical = 16.dp),
                content = detail,
            )
        }
    } else {
        // Provided only while the list shows; inside the detail, LocalOpenDetail stays null.
        val openDetail = remember { { showing = true } }
        CompositionLocalProvider(LocalOpenDetail provides openDetail) {
            Column(Modifier.fillMaxSize().padding(12.dp)) { list() }
        }
    }
}
