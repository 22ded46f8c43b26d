package br.com.pritetec.inbox.ui.media

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Frame
import org.bytedeco.javacv.Java2DFrameConverter

/**
 * Reprodutor por decodificação: o vídeo vira quadros na tela e o áudio vai numa
 * linha PCM — tudo num tempo só, [nowUs] = âncora (base + decorrido). Pausa/seek têm efeito imediato.
 */
internal class FfmpegPlayer(private val path: String) {

    private val _frame = MutableStateFlow<ImageBitmap?>(null)
    /** Quadro atual (null até o primeiro). */
    val frame: StateFlow<ImageBitmap?> = _frame.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _playing = MutableStateFlow(true)
    val playing: StateFlow<Boolean> = _playing.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    /** Arquivo só com som: sem quadros desenháveis. */
    private val _audioOnly = MutableStateFlow(false)
    val audioOnly: StateFlow<Boolean> = _audioOnly.asStateFlow()

    /** Não abriu/tocou: a UI mostra isto. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Volume 0f..1f aplicado nas amostras PCM antes de escrever na linha; mudo zera o ganho.
    private val _volume = MutableStateFlow(1f)
    val volume: StateFlow<Float> = _volume.asStateFlow()
    /**
     * A positive volume also clears mute, so moving the slider unmutes. Zero leaves the mute state
     * as it is.
     */
    fun setVolume(value: Float) { _volume.value = value.coerceIn(0f, 1f); if (value > 0f) _muted.value = false }
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()
    fun toggleMute() { _muted.value = !_muted.value }
    internal val gain: Float get() = if (_muted.value) 0f else _volume.value

    @Volatile private var seekTo: Long? = null
    @Volatile private var closed = false
    // Pausado no fim do arquivo: tocar recomeça do início em vez de seguir do meio.
    @Volatile private var atEnd = false

    // Tempo = âncora + decorrido desde ela; o seek/pausa/retomada resetam a âncora.
    private var baseUs = 0L
    private var startNs = 0L
    /**
     * Example: baseUs 5_000_000 with 2_500_000_000 ns elapsed gives 5_000_000 + 2_500_000 =
     * 7_500_000 µs.
     */
    private fun nowUs(): Long = baseUs + (System.nanoTime() - startNs) / NS_PER_US
    private fun resetClock(us: Long) { baseUs = us; startNs = System.nanoTime() }

    private val thread: Thread = Thread(::run, "wes-player").apply { isDaemon = true; start() }
    private var showNext = true

    /**
     * Toggling from a pause at the end queues a seek to 0 before playing resumes.
     */
    fun toggle() { if (!_playing.value && atEnd) seek(0L); _playing.value = !_playing.value }
    fun seek(ms: Long) { seekTo = ms.coerceAtLeast(0L) }

    fun close() { closed = true; thread.interrupt() }

    private fun run() {
        runCatching {
            avutil.av_log_set_level(avutil.AV_LOG_ERROR) // só erros no log do FFmpeg
            FFmpegFrameGrabber(path).use { g ->
                g.sampleFormat = avutil.AV_SAMPLE_FMT_S16 // áudio já chega em 16-bit intercalado
                g.start()
                _durationMs.value = g.lengthInTime / US_PER_MS
                // A width of zero or less means there is no video stream.
                _audioOnly.value = g.imageWidth <= 0
                val line = if (g.audioChannels > 0) openLine(g.sampleRate, g.audioChannels) else null
                try { loop(g, line, Java2DFrameConverter()) } finally { line?.close() }
            }
        }.onFailure { e ->
            if (!closed) _error.value = "Não deu para tocar este arquivo aqui (${e.message ?: e::class.simpleName})."
        }
    }

    private fun loop(g: FFmpegFrameGrabber, line: SourceDataLine?, conv: Java2DFrameConverter) {
        resetClock(0L)
        while (!closed) {
            applySeek(g, line)
            // showNext lets exactly one frame through while paused, so a seek shows its new
            // position. Otherwise the loop blocks here.
            if (!_playing.value && (!showNext || _audioOnly.value)) { waitWhilePaused(line); continue }
            line?.start()
            val f = g.grab()
            // End of file pauses playback and sets atEnd, so the next toggle restarts from zero
            // instead of grabbing null forever.
            if (f == null) { atEnd = true; _playing.value = false; showNext = false; continue } // arquivo acabou
            present(f, line, conv)
        }
    }

    /** Reposiciona demuxador, relógio e linha; o próximo quadro (mesmo pausado) mostra a posição. */
    private fun applySeek(g: FFmpegFrameGrabber, line: SourceDataLine?) {
        seekTo?.let { ms ->
            seekTo = null
            g.setTimestamp(ms * US_PER_MS)
            // Drops audio still queued from the old position, so it does not play over the new
            // one.
            line?.flush()
            resetClock(ms * US_PER_MS)
            _positionMs.value = ms
            atEnd = false
            showNext = true
            return
        }
    }

    /** Pausado: silencia a linha e espera reagir (pausa/seek); retomar guarda a posição à vista. */
    private fun waitWhilePaused(line: SourceDataLine?) {
        line?.stop()
        // The clock is frozen at the pause point, so resuming continues from the same position
        // instead of jumping ahead by the paused time.
        val pausedAt = nowUs()
        while (!_playing.value && !closed && seekTo == null) Thread.sleep(PAUSE_POLL_MS)
        resetClock(pausedAt)
    }

    private fun present(f: Frame, line: SourceDataLine?, conv: Java2DFrameConverter) {
        when {
            f.image != null -> {
                // The first frame after a seek or start is shown at once without waiting on the
                // clock.
                if (!showNext) waitFor(f.timestamp)
                showNext = false
                conv.convert(f)?.let { _frame.value = it.toComposeImageBitmap() }
                _positionMs.value = f.timestamp / US_PER_MS
            }
            // While paused, decoded audio is discarded rather than queued.
            f.samples != null -> if (_playing.value) { // pausado, descarta o áudio em voo
                line?.let { write(it, f) }
                if (_audioOnly.value) _positionMs.value = f.timestamp / US_PER_MS
            }
        }
    }

    /** Espera o relógio alcançar [timestampUs]; atrasos grandes não travam o vídeo. */
    private fun waitFor(timestampUs: Long) {
        // Example: frame at 1_040_000 µs with the clock at 1_000_000 µs sleeps 40 ms. Late frames
        // or waits over MAX_WAIT_MS draw immediately.
        val waitMs = (timestampUs - nowUs()) / US_PER_MS
        if (waitMs in 1..MAX_WAIT_MS) Thread.sleep(waitMs)
    }

    private fun write(line: SourceDataLine, f: Frame) {
        val s = f.samples.firstOrNull() as? ShortBuffer ?: return
        // Two bytes per S16 sample, little-endian to match the line's AudioFormat.
        val bytes = ByteBuffer.allocate(s.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN)
        val out = bytes.asShortBuffer()
        val g = gain
        if (g >= 1f) {
            out.put(s)
        } else {
            // A gain below 1 only shrinks samples, so the cast to Short cannot overflow.
            while (s.hasRemaining()) out.put((s.get() * g).toInt().toShort())
        }
        line.write(bytes.array(), 0, bytes.capacity())
    }

    private fun openLine(rate: Int, channels: Int): SourceDataLine? {
        if (SILENT) return null // sem áudio: player mudo
        // Any failure opening the line returns null, and playback continues silently.
        return runCatching {
            val fmt = AudioFormat(rate.toFloat(), BITS, channels, true, false)
            (AudioSystem.getSourceDataLine(fmt)).apply { open(fmt, rate * channels * BITS / 8 / AUDIO_BUFFER_DIV) }
        }.getOrNull() // sem dispositivo de som: toca mudo
    }

    private companion object {
        /** Propriedade de sistema que desliga o áudio. */
        val SILENT = System.getProperty("wes.media.silent") == "true"
        const val NS_PER_US = 1_000L
        const val US_PER_MS = 1_000L
        const val PAUSE_POLL_MS = 30L
        const val MAX_WAIT_MS = 2_000L // atraso maior que isto não dorme
        const val BITS = 16
        const val AUDIO_BUFFER_DIV = 4
    }
}
