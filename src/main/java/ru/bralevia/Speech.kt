/*
 * Turns 16 kHz PCM16 audio into text and finds where speech phrases end. transcribe scales samples
 * to floats, runs the feature session and then the recognition model, and decode collapses the
 * per-step token scores greedily. boundary feeds 512-sample windows with 64 samples of carried
 * context through the VAD session. Between calls it keeps the VAD state, the frame tail and the
 * SpeechCuts progress, as long as the caller passes a buffer that grows from the same start. The
 * constructor opens three sessions in order, and close releases them in reverse.
 */
package ru.bralevia

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtLoggingLevel
import ai.onnxruntime.OrtSession
import android.content.Context
import android.content.res.AssetManager
import java.io.File
import java.io.IOException
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

// Распознавание речи GigaAM v3 с разбиением на фразы по Silero VAD.
class Speech(context: Context) : SpeechEngine {
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment(OrtLoggingLevel.ORT_LOGGING_LEVEL_ERROR)
    private val assets: AssetManager = context.assets
    /**
     * Each line must end with its own index. The text before the last space becomes the token,
     * with U+2581 turned into a space. The list must have exactly 257 entries, and the last one is
     * the blank.
     */
    private val tokens = assets.open("tokens.txt").bufferedReader().useLines { lines ->
        lines.mapIndexed { index, line ->
            require(line.substringAfterLast(' ').toInt() == index)
            line.substringBeforeLast(' ').replace('\u2581', ' ')
        }.toList().also { require(it.size == 257 && it.last() == "<blk>") }
    }
    private val sessions = mutableListOf<OrtSession>()
    /**
     * Matches a leading whitespace, a whitespace not followed by a word start, or a whitespace
     * before a word (group 1). So " a ,b" becomes "a,b".
     */
    private val spaces = Regex("\\A\\s|\\s\\B|(\\s)\\b")
    private val features: OrtSession
    private val vad: OrtSession
    private val model: OrtSession
    /**
     * Holds 64 samples of carried context followed by 512 new samples.
     */
    private val frame = FloatArray(576)
    /**
     * The VAD recurrent state, shaped 2×1×128.
     */
    private val state = FloatArray(256)
    private val cuts = SpeechCuts()
    /**
     * The samples already consumed when boundary last returned 0. Empty means the next call starts
     * afresh.
     */
    private var prefix = ShortArray(0)

    init {
        try {
            features = session("gigaam_v3_conv.onnx")
            vad = session("silero_vad.onnx")
            model = session("model.int8.onnx", installedModel(context))
        } catch (failure: Throwable) {
            close()
            throw failure
        }
    }

    /**
     * Small models are read from assets into memory. The recognition model is opened from a file
     * path with two intra-op threads. Spinning is disabled for all sessions.
     */
    private fun session(name: String, file: File? = null): OrtSession {
        val session = OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(if (file == null) 1 else 2)
            options.setInterOpNumThreads(1)
            options.setSessionLogLevel(OrtLoggingLevel.ORT_LOGGING_LEVEL_ERROR)
            options.addConfigEntry("session.intra_op.allow_spinning", "0")
            when (file) {
                null -> assets.open(name).use { env.createSession(it.readBytes(), options) }
                else -> env.createSession(file.absolutePath, options)
            }
        }
        sessions.add(session)
        return session
    }

    override fun close() {
        // Closes sessions in reverse creation order. Clearing the list makes a second close do
        // nothing.
        sessions.asReversed().forEach(OrtSession::close)
        sessions.clear()
    }

    /**
     * Wraps the array as a tensor of shape [1, size].
     */
    private fun tensor(values: FloatArray): OnnxTensor =
        OnnxTensor.createTensor(env, FloatBuffer.wrap(values), longArrayOf(1, values.size.toLong()))

    override fun transcribe(samples: ShortArray): String {
        // At most 320 000 samples, which is 20 s at 16 kHz.
        require(samples.size <= WINDOW)
        // Input shorter than 320 samples, or with every sample within ±3, counts as silence and
        // runs no model.
        if (samples.size < 320) return ""
        if (samples.all { it.toInt() in -3..3 }) return ""
        // Dividing by 32768 maps PCM16 into [-1, 1).
        val floats = FloatArray(samples.size) { samples[it] / 32768f }
        tensor(floats).use { input ->
            OnnxTensor.createTensor(env, longArrayOf(samples.size.toLong())).use { length ->
                val featureRun = features.run(mapOf("waveforms" to input, "waveforms_lens" to length))
                featureRun.use { featureResult ->
                    val feat = featureResult.get("features").get() as OnnxTensor
                    val featLen = featureResult.get("features_lens").get() as OnnxTensor
                    // The feature tensors stay open while the model runs, because both use blocks
                    // are still active.
                    model.run(mapOf("features" to feat, "feature_lengths" to featLen), setOf("log_probs")).use { result ->
                        return decode(result.get(0) as OnnxTensor)
                    }
                }
            }
        }
    }

    /**
     * Reads 257 scores per time step in order and takes the argmax, with the lowest index winning
     * ties. A token is appended only when it differs from the previous step and is not blank. So
     * steps 5,5,256,5 emit token 5 twice.
     */
    private fun decode(logits: OnnxTensor): String {
        val shape = logits.info.shape
        require(shape.size == 3 && shape[0] == 1L && shape[2] == tokens.size.toLong())
        val values = logits.floatBuffer
        val blank = tokens.lastIndex
        var previous = blank
        val text = StringBuilder()
        repeat(shape[1].toInt()) {
            var current = 0
            var best = values.get()
            for (index in 1..tokens.lastIndex) {
                val candidate = values.get()
                if (candidate > best) {
                    best = candidate
                    current = index
                }
            }
            if (current != previous && current != blank) text.append(tokens[current])
            previous = current
        }
        // Removes stray whitespace and turns any space before a word into a single ' '.
        return text.toString().replace(spaces) { if (it.groups[1] != null) " " else "" }.trim()
    }

    // Следующая граница речи по Silero VAD для PCM16 на 16 кГц.
    fun boundary(samples: ShortArray, final: Boolean): Int {
        require(samples.size <= WINDOW)
        if (samples.isEmpty()) return 0
        // No prefix, a shorter buffer or a changed start means a new stream, so the VAD state and
        // cuts are reset.
        if (prefix.isEmpty() || prefix.size > samples.size || prefix.indices.any { prefix[it] != samples[it] }) {
            frame.fill(0f)
            state.fill(0f)
            cuts.reset()
        }
        // The sample rate is a scalar tensor with an empty shape.
        OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(16000L)), LongArray(0)).use { sampleRate ->
            while (cuts.offset + FRAME <= samples.size) {
                for (index in 0 until FRAME) {
                    frame[64 + index] = samples[cuts.offset + index] / 32768f
                }
                val probability = tensor(frame).use { input ->
                    OnnxTensor.createTensor(
                        env,
                        FloatBuffer.wrap(state),
                        longArrayOf(2, 1, 128)
                    ).use { previous ->
                        vad.run(mapOf("input" to input, "sr" to sampleRate, "state" to previous)).use { result ->
                            (result.get("stateN").get() as OnnxTensor).floatBuffer.get(state)
                            (result.get("output").get() as OnnxTensor).floatBuffer.get()
                        }
                    }
                }
                // Moves frame[512..575] to frame[0..63], so the last 64 samples become the next
                // window's context.
                frame.copyInto(frame, 0, FRAME)
                val cut = cuts.add(probability)
                // A nonzero cut is returned at once. The cleared prefix makes the next call reset.
                if (cut != 0) {
                    prefix = ShortArray(0)
                    return cut
                }
            }
        }
        return cuts.finish(samples.size, final).also {
            // Only a 0 result keeps the consumed samples, which lets the next call resume.
            prefix = if (it == 0) samples.copyOf(cuts.offset) else ShortArray(0)
        }
    }

    private companion object {
        /**
         * The exact size an installed model must have to be reused.
         */
        private const val BYTES = 224_893_668L
        private const val DIGEST = "784d77aaa7a0899a247e72c71d667792087ee4dec985db1f57961767a5f6014f"
        /**
         * The free space required, counting any existing partial file as reclaimable.
         */
        private const val MAXIMUM_BYTES = 292_002_532L

        // Копирует модель из ресурсов в хранилище без резервного копирования и сверяет её хеш.
        @Synchronized
        fun installedModel(context: Context): File {
            // The file name contains the digest, so a different digest installs to a new file.
            val destination = File(context.noBackupFilesDir, "gigaam-$DIGEST.onnx")
            // A file of the exact size is reused without rehashing.
            if (destination.length() == BYTES) return destination
            val partial = File(destination.parentFile, "model.partial")
            try {
                // Места должно хватить на временную копию модели.
                val spare = context.noBackupFilesDir.usableSpace + partial.length()
                if (spare < MAXIMUM_BYTES) throw IOException("Недостаточно места для распознавания")
                MessageDigest.getInstance("SHA-256").run {
                    context.assets.open("model.int8.onnx").use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(131_072)
                            while (true) {
                                val size = input.read(buffer)
                                if (size < 0) break
                                update(buffer, 0, size)
                                output.write(buffer, 0, size)
                            }
                            // Syncing makes the bytes durable before the hash check and the move.
                            output.fd.sync()
                        }
                    }
                    // Хеш сверяется до атомарной замены модели.
                    val hash = digest().joinToString("") { "%02x".format(it) }
                    // A mismatch throws, and finally deletes the partial file, leaving the
                    // destination untouched.
                    check(hash == DIGEST)
                }
                Files.move(
                    partial.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } finally {
                // After a successful move, partial no longer exists.
                if (partial.exists()) partial.delete()
            }
            return destination
        }
    }
}
