package ru.bralevia

import android.app.Activity
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The host's extractor also tells the sample size, -1 at the end, as a device's does. */
@Implements(MediaExtractor::class)
class HostMediaExtractor : ShadowMediaExtractor() {
    @Implementation protected fun getSampleSize(): Long = readSampleData(ByteBuffer.allocate(1 shl 20), 0).toLong()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostMediaExtractor::class])
class ImportTest : Host() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun bytes(shorts: ShortArray) = ByteBuffer.allocate(shorts.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(shorts) }.array()

    private fun track(uri: Uri, format: MediaFormat, data: ByteArray) = ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), format, data)

    @Test fun aStereoFileBecomesA16kHzMonoRecord() {
        // the speech clip at 44.1 kHz, the same on both channels
        val n = speech.size * 44100L / 16000
        val stereo = ShortArray(2 * n.toInt()) { j ->
            val t = (j / 2) * 16000.0 / 44100
            val i = t.toInt()
            (speech[i] + (speech[minOf(i + 1, speech.size - 1)] - speech[i]) * (t - i)).toInt().toShort()
        }
        val uri = Uri.parse("content://host/speech.wav")
        track(uri, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2), bytes(stereo))
        rule.onNodeWithContentDescription("Импорт").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitUntil(20_000) { app.open.value != null && app[app.open.value!!]?.optString("asr") == "Готово" }
        rule.onNodeWithText("Стенограмма").assertExists()
        val wav = app.file(app.open.value!!).readBytes()
        val pcm = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertTrue(abs(pcm.remaining() - speech.size) <= 2)
        val error = (0 until minOf(pcm.remaining(), speech.size)).sumOf { abs(pcm[it] - speech[it]).toLong() }
        val level = speech.sumOf { abs(it.toInt()).toLong() }
        assertTrue("resampled sound differs: $error of $level", error < level / 10)
    }

    @Test fun aDecodedTrackIsImportedAndAFileWithoutSoundIsNot() {
        val coded = Uri.parse("content://host/speech.m4a")
        track(coded, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1), bytes(speech))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        app.importAudio(coded)
        until("import") { app.open.value != null }
        assertEquals(speech.size * 2L, app[app.open.value!!]!!.optLong("bytes"))

        app.open.value = null
        val video = Uri.parse("content://host/film.mp4")
        track(video, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), ByteArray(100))
        app.importAudio(video)
        rule.waitUntil(5000) { app.notice.value.startsWith("Не удалось импортировать") }
        assertEquals(1, app.records.value.size)
        rule.onNodeWithText("Не удалось импортировать. Проверьте формат и свободное место.").assertExists()
    }

    @Test fun monoPcmMixesAndResamples() {
        fun convert(rate: Int, channels: Int, vararg chunks: ByteArray, float: Boolean = false): ShortArray {
            val file = File(app.cacheDir, "pcm")
            FileOutputStream(file).use { stream ->
                val pcm = MonoPcm(stream, app.cacheDir)
                pcm.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels).apply {
                    if (float) setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT)
                })
                chunks.forEach { pcm.write(ByteBuffer.wrap(it)) }
                pcm.finish()
            }
            val out = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            return ShortArray(out.remaining()).also { out.get(it) }
        }
        // channels are averaged; a frame split between writes is joined
        val stereo = bytes(shortArrayOf(1000, 3000, -2000, 0))
        assertArrayEquals(shortArrayOf(2000, -1000), convert(16000, 2, stereo.copyOf(3), stereo.copyOfRange(3, 8)))
        // float samples
        val floats = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.5f).putFloat(-0.25f).array()
        assertArrayEquals(shortArrayOf(16384, -8192), convert(16000, 1, floats, float = true))
        // 32 kHz keeps every second sample, 8 kHz interpolates between neighbours, across writes too
        assertArrayEquals(shortArrayOf(0, 200, 400), convert(32000, 1, bytes(shortArrayOf(0, 100, 200, 300, 400, 500))))
        assertArrayEquals(shortArrayOf(0, 500, 1000, 1500, 2000), convert(8000, 1, bytes(shortArrayOf(0, 1000)), bytes(shortArrayOf(2000))))
    }
}
