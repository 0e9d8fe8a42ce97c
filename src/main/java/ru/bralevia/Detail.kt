/*
 * Builds a waveform from a PCM WAV file and shows a playback panel for it. The panel lays a
 * transparent-track slider over the waveform so the bars act as the seek bar. Progress comes from
 * the player position unless a drag is in progress.
 */
package ru.bralevia

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

// Peak levels of 64 evenly spaced chunks of a 16-bit little-endian PCM WAV
// (44-byte header skipped), square-root scaled to 0..1.
fun levels(file: File): List<Float> = RandomAccessFile(file, "r").use { f ->
    val bytes = ByteArray(4096)
    val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    // For 1000 samples, chunk 1 starts at sample 1000*1/64 = 15, which is byte 15*2+44 = 74.
    List(64) { i ->
        f.seek(max(0L, (file.length() - 44L) / 2L) * i / 64L * 2L + 44L)
        // At end of file read returns -1, and -1/2 is 0, so the chunk is treated as empty.
        val n = f.read(bytes) / 2
        // The short view shares the byte array, so it always sees the latest read.
        val peak = (0 until n).maxOfOrNull { abs(shorts.get(it).toInt()) }
        sqrt((peak ?: 0) / 32768f)
    }
}

@Composable
fun Playback(r: JSONObject, p: ExoPlayer, pos: Long) {
    val app = LocalLibrary.current
    // Keeping the duration at least 1 stops the progress division from failing.
    val dur = duration(r).coerceAtLeast(1)
    val wave = remember { mutableStateOf<List<Float>>(emptyList()) }
    val drag = remember { mutableStateOf<Float?>(null) }
    val speed = remember { mutableFloatStateOf(1f) }
    val playing = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    DisposableEffect(p) { playbackEffect(p, playing, failed, this) }
    // The Unit key makes the waveform load only once, off the main thread.
    LaunchedEffect(Unit) { wave.value = withContext(Dispatchers.IO) { loadWave(app, r) } }
    // While a drag is in progress, its value takes priority over the playback position.
    val progress = drag.value ?: (pos.toFloat() / dur)
    Box(contentAlignment = Alignment.Center) {
        Wave(wave.value, progress)
        Slider(progress,
                { onDragChange(drag, it) },
                onValueChangeFinished = { onDragFinished(drag, p, dur) },
                colors = SliderDefaults.colors(activeTrackColor = Color.Transparent,
                        inactiveTrackColor = Color.Transparent))
    }
    RowLine { playbackRow(p, progress, dur, playing, speed) }
    if (failed.value) Label("Не удалось воспроизвести файл")
}
