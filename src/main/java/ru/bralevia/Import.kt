/*
 * Turns the first audio track of a content URI into a file through MonoPcm and writes the result
 * atomically. decodeAudio picks the track and checks free space from the track duration. It then
 * fills a temporary .part file in the target folder and renames it onto the target. Raw PCM tracks
 * are copied sample by sample, and other formats go through a MediaCodec decoder driven by
 * decodeTrack. The temporary file is deleted on every path, and the extractor and codec are always
 * released.
 */
package ru.bralevia

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.media.AudioFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val RATE = 16000

fun decodeAudio(context: Context, uri: Uri, output: File) {
    val dir = requireNotNull(output.absoluteFile.parentFile)
    // The target must either not exist yet or be an empty regular file
    require(!(output.exists() && (!output.isFile || output.length() != 0L)))
    val source = MediaExtractor()
    try {
        source.setDataSource(context, uri, null)
        // Only the first track whose MIME type starts with audio/ is used, and any other tracks
        // are ignored.
        val index = (0 until source.trackCount).firstOrNull { i ->
            source.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: throw IOException("В файле нет звуковой дорожки")
        source.selectTrack(index)
        val format = source.getTrackFormat(index)
        // Duration is in microseconds and whole seconds are kept. For example, 90_500_000 gives 90
        // × 16000 × 2 = 2_880_000 bytes plus the reserve. A missing duration counts as 0, so only
        // the reserve is checked.
        checkSpace(dir, format.getLong(MediaFormat.KEY_DURATION, 0).coerceAtLeast(0) / 1_000_000 * RATE * 2)
        // The temporary file is made in the target's own folder so that the final rename stays on
        // one filesystem.
        val temp = File.createTempFile("import-", ".part", dir)
        try {
            temp.outputStream().use { stream ->
                val pcm = MonoPcm(stream, dir)
                val type = requireNotNull(format.getString(MediaFormat.KEY_MIME))
                if (type == MediaFormat.MIMETYPE_AUDIO_RAW) {
                    pcm.configure(format)
                    val buffer = ByteBuffer.allocateDirect(1_048_576)
                    do {
                        // A negative sample size means the extractor has no more data. It is
                        // checked before reading, so an empty track writes nothing.
                        if (source.sampleSize < 0) break
                        buffer.clear()
                        val read = source.readSampleData(buffer, 0)
                        if (read < 0) throw IOException("Ошибка чтения аудио")
                        // The buffer window is set to exactly the bytes just read before the sink
                        // consumes it.
                        buffer.position(0).limit(read)
                        pcm.write(buffer)
                    } while (source.advance())
                } else {
                    val codec = MediaCodec.createDecoderByType(type)
                    try {
                        codec.configure(format, null, null, 0)
                        codec.start()
                        decodeTrack(source, codec, pcm)
                    } finally {
                        codec.release()
                    }
                }
                pcm.finish()
                // Flushes the data to storage before the rename, so a crash cannot leave a renamed
                // but partly written file.
                stream.fd.sync()
            }
            // Empty output means no sound, and the target is then never created or replaced.
            if (temp.length() == 0L) throw IOException("Файл не содержит звука")
            // After a successful rename the temporary file no longer exists, so the delete below
            // does nothing.
            if (!temp.renameTo(output)) throw IOException("Не удалось сохранить аудио")
        } finally {
            temp.delete()
        }
    } finally {
        source.release()
    }
}

private const val RESERVE = 16L * 1024 * 1024

/**
 * Requires the estimated size plus a fixed 16 MiB margin to be free in the folder.
 */
internal fun checkSpace(dir: File, bytes: Long) {
    if (dir.usableSpace < RESERVE + bytes) throw IOException("Недостаточно места для импорта")
}

/**
 * Feeds extractor samples into the codec and drains decoded buffers into the sink in one loop. It
 * returns only after the codec emits its end-of-stream buffer. It throws if neither input nor
 * output moves for more than 30 seconds.
 */
private fun decodeTrack(source: MediaExtractor, codec: MediaCodec, sink: MonoPcm) {
    val info = MediaCodec.BufferInfo()
    var eos = false
    var lastProgress = SystemClock.elapsedRealtime()
    while (true) {
        var progressed = false
        if (!eos) {
            // Waits at most 5 ms (the timeout is in microseconds) for a free input buffer.
            val input = codec.dequeueInputBuffer(5_000)
            if (input >= 0) {
                val buffer = checkNotNull(codec.getInputBuffer(input))
                val read = source.readSampleData(buffer, 0)
                if (read < 0) {
                    // An empty buffer flagged end-of-stream tells the codec that input is
                    // finished, and no more input is queued after it.
                    codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    eos = true
                } else {
                    codec.queueInputBuffer(input, 0, read, source.sampleTime, 0)
                    source.advance()
                }
                progressed = true
            }
        }
        // If input was just queued, output is polled without waiting. Otherwise the call waits up
        // to 5 ms so an idle loop does not spin.
        when (val output = codec.dequeueOutputBuffer(info, if (progressed) 0 else 5_000)) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> {}
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> sink.configure(codec.outputFormat)
            else -> if (output >= 0) {
                try {
                    // Codec-config buffers hold setup data, not audio, so they are never written
                    // to the sink.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        val buffer = checkNotNull(codec.getOutputBuffer(output))
                        buffer.position(info.offset).limit(info.offset + info.size)
                        sink.write(buffer)
                    }
                } finally {
                    // The output buffer goes back to the codec even when the sink throws.
                    codec.releaseOutputBuffer(output, false)
                }
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                progressed = true
            }
        }
        val now = SystemClock.elapsedRealtime()
        if (progressed) lastProgress = now
        else if (now - lastProgress > 30_000) throw IOException("Декодер перестал отвечать")
    }
}

/**
 * Turns decoded PCM (16-bit or float, any rate, any channels) into 16 kHz mono 16-bit
 * little-endian PCM on stream: channels are averaged, then resampled by linear interpolation.
 * Each time it writes to stream it first checks that dir still has room.
 */
class MonoPcm(private val stream: FileOutputStream, private val dir: File) {
    private var rate = RATE
    private var channels = 1
    private var float = false
    /** Bytes of an incomplete frame, kept for the next write. */
    private var rest = ByteArray(0)
    /** The last input sample, at position 0; the next output lies at position t after it. */
    private var last = 0f
    private var t = 1.0
    private val out = ByteArrayOutputStream()

    fun configure(format: MediaFormat) {
        rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        float = format.getInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT) == AudioFormat.ENCODING_PCM_FLOAT
    }

    fun write(buffer: ByteBuffer) {
        val bytes = ByteArray(rest.size + buffer.remaining())
        rest.copyInto(bytes)
        buffer.get(bytes, rest.size, buffer.remaining())
        val width = if (float) 4 else 2
        val frames = bytes.size / (width * channels)
        rest = bytes.copyOfRange(frames * width * channels, bytes.size)
        val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val mono = FloatArray(frames) {
            var sum = 0f
            repeat(channels) { sum += if (float) data.getFloat() else data.getShort() / 32768f }
            sum / channels
        }
        val step = rate.toDouble() / RATE
        while (t <= frames) {
            val i = t.toInt()
            val a = if (i == 0) last else mono[i - 1]
            val b = if (i < frames) mono[i] else a
            val v = a + (b - a) * (t - i).toFloat()
            val sample = (v * 32768f).toInt().coerceIn(-32768, 32767)
            out.write(sample and 0xFF)
            out.write(sample shr 8 and 0xFF)
            t += step
        }
        if (frames > 0) {
            t -= frames
            last = mono[frames - 1]
        }
        if (out.size() >= 65_536) flush()
    }

    fun finish() = flush()

    private fun flush() {
        checkSpace(dir, out.size().toLong())
        out.writeTo(stream)
        out.reset()
    }
}
