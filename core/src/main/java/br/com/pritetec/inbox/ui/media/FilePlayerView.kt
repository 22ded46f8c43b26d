/*
 * Shows a local media file in a player: a player object is created for the path, and its state
 * flows are collected into Compose state. A black area shows an error, a music icon for audio-only
 * files, or the latest video frame, with a transport row beneath it. Scrubbing is kept in local
 * state and sends a single seek when the drag ends, while the player keeps updating the position
 * underneath. The clock function turns millisecond values into the time labels.
 */
package br.com.pritetec.inbox.ui.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Player nativo de ponta: toca (e mostra o vídeo de) [path] local pelo pipeline FFmpeg, com um
 * transporte minimalista por baixo (play/pausa, scrubber, relógio). Fecha o decoder ao sair da tela.
 */
@Composable
fun FilePlayerView(path: String, modifier: Modifier) {
    // Keyed on path, so a new player is built whenever the path changes and the same instance
    // survives recompositions otherwise.
    val player = remember(path) { FfmpegPlayer(path) }
    // Keyed on the player instance, so the old player is closed when the path changes and a new
    // one replaces it, and also when the view leaves composition.
    DisposableEffect(player) { onDispose { player.close() } }

    val frame by player.frame.collectAsState()
    val playing by player.playing.collectAsState()
    val position by player.positionMs.collectAsState()
    val duration by player.durationMs.collectAsState()
    val audioOnly by player.audioOnly.collectAsState()
    val error by player.error.collectAsState()
    val volume by player.volume.collectAsState()
    val muted by player.muted.collectAsState()

    // The scrubber value in milliseconds while the user drags, or null otherwise; while set, it
    // replaces the live position so playback updates don't pull the thumb away from the finger.
    var dragging by remember { mutableStateOf<Float?>(null) }

    Column(
        modifier = modifier.background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Precedence is error, then audio-only, then frame; if none applies yet, for example
            // before the first frame is decoded, the area stays empty black.
            when {
                // The elvis operator is needed because a delegated property cannot be smart-cast
                // after the null check.
                error != null -> Text(error ?: "", color = Color.White, modifier = Modifier.padding(24.dp))
                audioOnly -> FaIcon(
                    FaGlyph.Music, contentDescription = null, tint = Color.White,
                    size = MaterialTheme.typography.displayLarge.fontSize,
                )
                // The non-null assertion stands in for a smart cast, which the delegated frame
                // property does not allow.
                frame != null -> Image(
                    bitmap = frame!!,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF15171C))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = player::toggle, modifier = Modifier.testTag(PLAYER_PLAY_TAG)) {
                FaIcon(
                    if (playing) FaGlyph.Pause else FaGlyph.Play,
                    contentDescription = if (playing) "Pausar" else "Tocar",
                    tint = Color.White,
                )
            }
            // Duration is floored at 1 so the slider range is never the empty 0..0 while duration
            // is still 0; with duration 0 the range becomes 0..1.
            val max = duration.coerceAtLeast(1L).toFloat()
            // A position that runs past the duration or below zero is clamped into the slider
            // range.
            val shown = dragging ?: position.toFloat().coerceIn(0f, max)
            // On release, the last dragged value is truncated to a Long and sent as a seek, then
            // dragging is cleared so the thumb follows the player's position again.
            Slider(
                value = shown,
                onValueChange = { dragging = it },
                valueRange = 0f..max,
                modifier = Modifier.weight(1f),
                onValueChangeFinished = {
                    dragging?.let { player.seek(it.toLong()) }
                    dragging = null
                },
            )
            // While scrubbing, the clock shows the dragged time instead of the playing position.
            Text(clock(dragging?.toLong() ?: position) + " / " + clock(duration), color = Color.White, style = MaterialTheme.typography.labelMedium)
            // Mudo + slider de volume.
            IconButton(onClick = player::toggleMute, modifier = Modifier.testTag(PLAYER_MUTE_TAG)) {
                // The icon shows the muted state both when mute is on and when volume has been
                // dragged to zero.
                val off = muted || volume == 0f
                FaIcon(
                    if (off) FaGlyph.VolumeXmark else FaGlyph.VolumeHigh,
                    contentDescription = if (off) "Ligar o som" else "Sem som",
                    tint = Color.White,
                )
            }
            // When muted the slider reads 0 without touching the stored volume; the range is the
            // default 0..1.
            Slider(
                value = if (muted) 0f else volume,
                onValueChange = player::setVolume,
                modifier = Modifier.width(VOLUME_WIDTH).testTag(PLAYER_VOLUME_TAG),
            )
        }
    }
}

/**
 * Milliseconds are truncated to whole seconds and negatives become 0. For example, 3725000 gives
 * 1:02:05 and 65000 gives 1:05; minutes are padded only when hours appear.
 */
fun clock(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = (s % 60).toString().padStart(2, '0')
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:$sec" else "$m:$sec"
}

/** Rótulos de teste do transporte. */
const val PLAYER_PLAY_TAG: String = "player-play"
/**
 * Tags applied via testTag so UI tests can find the transport controls.
 */
const val PLAYER_MUTE_TAG: String = "player-mute"
const val PLAYER_VOLUME_TAG: String = "player-volume"

/** Largura do slider de volume no transporte. */
private val VOLUME_WIDTH = 110.dp
