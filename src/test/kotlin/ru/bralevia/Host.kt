package ru.bralevia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import ru.bralevia.stubs.AnalysisServer
import ru.bralevia.stubs.AndroidKeyStore

/**
 * The device's side of runs and tests: the key store, the analysis server on 127.0.0.1 that the
 * server setting points at, and the recognition model's stand-in placed as the installed model.
 */
abstract class Host {
    val app: Library get() = ApplicationProvider.getApplicationContext()

    @Before fun device() {
        // The stand-in CTC model, padded to the installed model's size with one unknown protobuf field
        // (number 1000, length-delimited), so that Speech reuses it without copying the asset.
        val model = app.assets.open("model.int8.onnx").readBytes()
        val pad = BYTES - model.size - 2 - 4
        RandomAccessFile(File(app.noBackupFilesDir, "gigaam-$DIGEST.onnx"), "rw").use {
            it.write(model)
            it.write(byteArrayOf(0xC2.toByte(), 0x3E))
            it.write(ByteArray(4) { i -> ((pad shr (7 * i)) and 0x7F or (if (i < 3) 0x80 else 0)).toInt().toByte() })
            it.setLength(BYTES)
        }
    }

    /** Lets the main looper and the device's clock run until the condition holds, for at most 20 s. */
    fun until(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    fun wav(id: String, samples: ShortArray) =
        app.file(id).writeBytes(header(samples.size * 2L) + ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }.array())

    /** A 16 kHz mono WAV record made of the given samples, as the app keeps them. */
    fun record(samples: ShortArray, asr: String = "Готово"): String {
        val id = uid()
        wav(id, samples)
        app.create(id, false)
        app.finish(id)
        app.change(id) { put("asr", asr) }
        return id
    }

    /** Answers the app's file picker with a file of the host's, and gives what the app wrote there. */
    fun saved(activity: Activity): String {
        val uri = Uri.parse("content://host/saved")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        until("the file") { app.notice.value == "Файл сохранён" }
        return out.toString()
    }

    fun shot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        const val BYTES = 224_893_668L
        const val DIGEST = "784d77aaa7a0899a247e72c71d667792087ee4dec985db1f57961767a5f6014f"
        val server by lazy { AnalysisServer({ DeviceIdentity.publicKey() }) }

        /** Espeak-ng's "Привет, это проверка записи", 16 kHz mono. */
        val speech: ShortArray by lazy {
            val bytes = Host::class.java.getResourceAsStream("/speech.wav")!!.readBytes()
            val data = ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            ShortArray(data.remaining()).also { data.get(it) }
        }

        @BeforeClass @JvmStatic fun keyStoreAndServer() {
            AndroidKeyStore.install()
            System.setProperty("ru.bralevia.server", server.url)
        }
    }
}
