package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.AppInfo
import br.com.pritetec.inbox.installerKey
import br.com.pritetec.inbox.api.ErrorMessages
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.app.launchCatching
import br.com.pritetec.inbox.ui.components.AdaptiveHeader
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.update.AppUpdates
import br.com.pritetec.inbox.update.AvailableUpdate
import br.com.pritetec.inbox.update.UpdateMode
import br.com.pritetec.inbox.update.UpdateProgress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The tag lets tests find the bar.
 */
const val UPDATE_BAR_TAG = "update-bar"

/** Confere versão nova ao abrir e depois a cada 6h. */
@Composable
fun UpdateCheckOnOpen(vm: MainViewModel) {
    LaunchedEffect(vm) {
        // Sem instalador de app não há o que checar.
        if (vm.platform.appInstaller == null) return@LaunchedEffect
        while (true) {
            vm.updates.checkNow()
            // Six hours between checks. The loop stops only when the effect is cancelled, that is,
            // when this leaves composition or vm changes.
            delay(AppUpdates.CHECK_EVERY_MS)
        }
    }
}

/** Faixa "versão nova disponível" com o botão que resolve por canal. */
@Composable
fun UpdateBar(vm: MainViewModel) {
    val available by vm.updates.available.collectAsState()
    val progress by vm.updates.progress.collectAsState()
    // With no update available, the bar is not drawn at all.
    val update = available ?: return
    val scope = rememberCoroutineScope()
    val scheme = MaterialTheme.colorScheme
    val mode = UpdateUi.mode(vm)

    Surface(
        color = scheme.tertiaryContainer,
        contentColor = scheme.onTertiaryContainer,
        modifier = Modifier.fillMaxWidth().testTag(UPDATE_BAR_TAG),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 2.dp)) {
            AdaptiveHeader(
                Modifier,
                8.dp,
                leading = { FaIcon(FaGlyph.Sparkles, null, tint = scheme.onTertiaryContainer) },
                content = {
                    Text(
                        text = barText(update, progress),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                action = {
                    when (progress) {
                        null -> { // ainda não começou
                            // The scope is tied to this composition, so work launched here is
                            // cancelled if the bar leaves the screen.
                            TextButton(onClick = { UpdateUi.start(vm, update, scope) }) {
                                Text(UpdateUi.buttonLabel(mode), fontWeight = FontWeight.Bold)
                            }
                            TextButton(onClick = vm.updates::dismiss) {
                                FaIcon(FaGlyph.Xmark, "Fechar")
                            }
                        }
                        is UpdateProgress.Failed -> {
                            (update.installer?.url ?: update.playStore)?.let {
                                TextButton(onClick = { vm.platform.openUrl(it) }) {
                                    FaIcon(FaGlyph.ArrowUpRightFromSquare, "Abrir o download")
                                }
                            }
                            TextButton(onClick = vm.updates::dismiss) { FaIcon(FaGlyph.Xmark, "Fechar") }
                        }
                        else -> Unit // baixando/instalando: a barra diz o estado
                    }
                },
            )
            (progress as? UpdateProgress.Downloading)?.let { dl ->
                val fraction = dl.fraction
                // When the fraction is unknown, the indeterminate bar is shown instead.
                if (fraction != null) {
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                    )
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth().padding(bottom = 4.dp))
                }
            }
        }
    }
}

/**
 * This is exhaustive over the nullable progress: null means not started, and Installing is matched
 * as a single object.
 */
private fun barText(u: AvailableUpdate, p: UpdateProgress?): String = when (p) {
    null -> "Versão ${u.version} do WeS Inbox disponível (você está na ${AppInfo.VERSION})."
    is UpdateProgress.Downloading -> "Baixando a versão ${u.version}…" +
        p.fraction?.let { " ${(it * 100).toInt()}%" }.orEmpty()
    UpdateProgress.Installing -> "Instalando a versão ${u.version}: o WeS Inbox " +
        "fecha e abre de novo sozinho."
    is UpdateProgress.Failed -> "A atualização para a ${u.version} não terminou: ${p.message}"
}

/**
 * O caminho da atualização na interface: a checagem pelo menu, o canal desta plataforma
 * ([UpdateMode]) e o botão da faixa que baixa, confere e instala.
 */
object UpdateUi {
    /** As atualizações deste app, com a chave de instalador desta máquina. */
    fun updatesFor(app: AppController): AppUpdates =
        AppUpdates(app.api, app.kv, installerKey(), app::now)

    /** Checagem pedida pelo menu: a faixa aparece se houver versão nova; senão, um aviso. */
    fun checkNow(vm: MainViewModel, scope: CoroutineScope) {
        scope.launchCatching({ e -> vm.app.notify("Não deu para procurar atualização: ${ErrorMessages.forReading(e)}") }) {
            if (vm.updates.check() == null) vm.app.notify("Você já está na versão mais nova (${AppInfo.VERSION}).")
        }
    }

    /** Como esta plataforma entrega a atualização; sem instalador, só pelo link. */
    fun mode(vm: MainViewModel): UpdateMode = vm.platform.appInstaller?.mode ?: UpdateMode.Link

    fun buttonLabel(mode: UpdateMode): String = when (mode) {
        UpdateMode.Install -> "Atualizar agora"
        UpdateMode.Store -> "Abrir a loja"
        UpdateMode.Link -> "Baixar"
    }

    /**
     * Começa a atualização pelo canal da plataforma. Instalando, baixa com as conferências de
     * [AppUpdates.download], entrega ao instalador e fecha o app para a troca.
     */
    fun start(vm: MainViewModel, update: AvailableUpdate, scope: CoroutineScope) {
        val installer = vm.platform.appInstaller
        val remote = update.installer
        val link = remote?.url ?: update.linuxInstall ?: update.playStore
        when {
            mode(vm) == UpdateMode.Install && installer != null && remote != null -> scope.launchCatching({ e ->
                vm.updates.setProgress(UpdateProgress.Failed(e.message ?: ErrorMessages.forReading(e)))
            }) {
                val path = installer.downloadPath(update.version)
                vm.updates.download(
                    remote, path,
                    write = { bytes, first -> installer.write(path, bytes, first) },
                    sha256 = installer::sha256,
                    verify = installer::verifySignature,
                )
                vm.updates.setProgress(UpdateProgress.Installing)
                // O download já conferiu o hash contra o publicado.
                val failure = installer.install(path, remote.sha256.orEmpty())
                if (failure != null) vm.updates.setProgress(UpdateProgress.Failed(failure))
                else vm.app.quit()
            }
            mode(vm) == UpdateMode.Store && installer != null -> scope.launch {
                if (!installer.storeUpdate()) update.playStore?.let(vm.platform::openUrl)
            }
            else -> link?.let(vm.platform::openUrl)
        }
    }
}
