/*
 * Helpers for reading library JSON records, formatting elapsed time, making ids and clock
 * readings, and building a WAV header for 16 kHz mono PCM.
 */
package ru.bralevia

import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ai.onnxruntime.OrtException
import android.app.Application
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.NoSuchAlgorithmException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

val rows: JSONArray.() -> List<JSONObject> = { List(length()) { getJSONObject(it) } }

val parts: JSONObject.() -> List<JSONObject> = { getJSONArray("segments").rows() }

val reports: JSONObject.() -> List<JSONObject> = { getJSONArray("reports").rows() }

val id: JSONObject.() -> String = { getString("id") }

// 16 kHz mono 16-bit PCM is 32 bytes per millisecond
val duration: JSONObject.() -> Long = { optLong("bytes") / 32 }

/**
 * Gives the newest report, or null when the reports list is empty.
 */
val report: JSONObject.() -> JSONObject? = { reports().lastOrNull() }

/**
 * Prefers the edited text, falls back to the original text, and gives an empty string when neither
 * key exists.
 */
val body: JSONObject.() -> String = { optString("edit", optString("text")) }

fun uid() = UUID.randomUUID().toString()

fun now() = SystemClock.elapsedRealtime()

fun timestamp(ms: Long): String {
    // For example, 3_725_000 ms gives 3725 s, which formats as 1:02:05. Negative input is shown as
    // 00:00.
    val sec = ms.coerceAtLeast(0L) / 1000L
    val hours = if (sec >= 3600) "%d:".format(sec / 3600) else ""
    return hours + "%02d:%02d".format(sec / 60 % 60, sec % 60)
}

// WAV header for 16 kHz mono 16-bit PCM data of the given size
fun header(bytes: Long): ByteArray {
    // The bound keeps the RIFF size 36 + bytes at or below 2^32 − 1. Larger values wrap to
    // negative Ints, but they still write the right unsigned bits.
    require(bytes in 0L until 0xFFFFFFDCL)
    val bits = 16
    return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray())
        .putInt((36 + bytes).toInt())
        .put("WAVEfmt ".toByteArray())
        .putInt(16)
        .putShort(1)
        .putShort(1)
        .putInt(16000)
        .putInt(32000)
        .putShort(2)
        .putShort(bits.toShort())
        .put("data".toByteArray())
        .putInt(bytes.toInt())
        .array()
}

/*
 * Keeps a list of audio recordings, each stored as a JSON document in a local SQLite table, and
 * mirrors that list into StateFlows for observers. Every edit to a record goes through change,
 * which persists the document and republishes the list. Audio lives in a 44-byte-header WAV file
 * per record; finish rewrites the header from the file's actual size, and process reads the
 * samples after that header in chunks to build speech segments. On startup, recordings left active
 * or mid-recognition are finished or resumed.
 */

class Library : Application() {
    var startup = 0L
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val records = MutableStateFlow<List<JSONObject>>(emptyList())
    val live = MutableStateFlow<Live?>(null)
    val open = MutableStateFlow<String?>(null)
    val notice = MutableStateFlow("")
    val prefs by lazy { getSharedPreferences("settings", MODE_PRIVATE) }
    val db by lazy { openOrCreateDatabase("library", MODE_PRIVATE, null) }
    private val modelLock = Mutex()
    /**
     * Ids with a recognition coroutine running; recognize adds to it and its job's finally
     * removes, so each record has at most one job.
     */
    private val jobs = mutableSetOf<String>()
    val enabled: Boolean get() = prefs.getBoolean("local", true)
    fun file(id: String) = File(filesDir, "$id.wav")
    operator fun get(id: String) = records.value.firstOrNull { it.id() == id }

    override fun onCreate() {
        super.onCreate()
        if (BuildConfig.DEBUG) {
            scope.launch {
                runCatching { File(noBackupFilesDir, "device.spki").writeText(DeviceIdentity.publicKey()) }
                if (File(noBackupFilesDir, "check-analysis").delete()) File(noBackupFilesDir, "analysis-check.json").writeText(analysisCheck())
            }
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS records(id TEXT PRIMARY KEY,doc TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS versions(id TEXT NOT NULL,doc TEXT NOT NULL)")
        // Loads newest first by the created field, the same order change keeps when it republishes
        // the list.
        records.value = db.rawQuery("SELECT doc FROM records ORDER BY json_extract(doc, '$.created') DESC", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(0))) }
        }
        // Records still marked active from an earlier run are finished with an error note so their
        // WAV header matches the bytes on disk, and those whose asr still holds the value create
        // sets when recognition is enabled are queued again.
        records.value.forEach {
            if (it.optBoolean("active")) finish(it.id(), "Запись прервалась. Восстановлена доступная часть.")
            // A thinking flag left over from an earlier run means the analysis was interrupted.
            if (it.optBoolean("thinking")) change(it.id()) { o -> o.put("thinking", false); o.put("aiError", "Анализ прерван") }
            if (it.optString("asr") == "Распознавание") recognize(it.id())
        }
    }

    val memosManager = Memos()

    /** What the record screen asks of the library: position, cache, deletion, leaving, retrying. */
    inner class Memos {
        // The playback position is kept under "position" ("cursor" is recognition progress); change
        // keeps a record that is gone gone.
        fun setCursor(id: String, ms: Long) = change(id) { put("position", ms) }
        fun clear(id: String) = db.execSQL("DELETE FROM versions WHERE id=?", arrayOf(id))
        fun delete(id: String) = synchronized(this@Library) {
            db.execSQL("DELETE FROM records WHERE id=?", arrayOf(id))
            clear(id)
            file(id).delete()
            records.value = records.value.filter { it.id() != id }
        }
        fun goHome(settings: Boolean) = closeCurrent()
        fun closeCurrent() { open.value = null }
        // Recognizes again while the transcript isn't finished, else analyses again with the
        // latest report's type.
        fun retry(id: String) {
            val r = get(id) ?: return
            if (r.optString("asr") != "Готово") recognize(id, true) else reanalyze(id, r.report()?.optString("type") ?: "Auto")
        }
    }

    fun hasArchive(id: String) = db.rawQuery("SELECT 1 FROM versions WHERE id=? LIMIT 1", arrayOf(id)).use { it.moveToFirst() }
    /**
     * Takes the most recently inserted version row by rowid; returns an empty string when the id
     * has no archived version.
     */
    fun previous(id: String) = db.rawQuery("SELECT doc FROM versions WHERE id=? ORDER BY rowid DESC LIMIT 1", arrayOf(id)).use {
        if (it.moveToFirst()) JSONObject(it.getString(0)).document(true) else ""
    }

    /**
     * Synchronized so concurrent edits are applied one after another. The block edits a copy made
     * through toString, not the published object, and a missing id starts from a bare document
     * with only its id, which is kept only once the block gives it a created time, as create does:
     * a record deleted meanwhile stays gone.
     */
    @Synchronized fun change(id: String, block: JSONObject.(JSONObject) -> Unit) {
        val next = get(id)?.let { JSONObject(it.toString()) } ?: JSONObject().put("id", id)
        next.block(next)
        if (!next.has("created")) return
        db.execSQL("INSERT OR REPLACE INTO records VALUES(?,?)", arrayOf(id, next.toString()))
        // Replaces the old entry and re-sorts by created, descending, so observers always get a
        // new list instance.
        records.value = (listOf(next) + records.value.filter { it.id() != id }).sortedByDescending { it.getLong("created") }
    }

    fun create(id: String, active: Boolean) = change(id) {
        it.put("created", System.currentTimeMillis())
        it.put("active", active)
        it.put("segments", JSONArray())
        it.put("reports", JSONArray())
        it.put("marks", JSONArray())
        it.put("asr", if (enabled) "Распознавание" else "Отключено")
    }

    fun finish(id: String, error: String = "") {
        // Counts bytes after the header and rounds down to whole 16-bit samples: a 1,045-byte file
        // gives 1,001 then 1,000; a file shorter than the header gives 0.
        val dataBytes = (file(id).length() - 44).coerceAtLeast(0) / 2 * 2
        val fixed = runCatching {
            RandomAccessFile(file(id), "rw").use {
                it.write(header(dataBytes))
                // Syncs the descriptor so the rewritten header reaches storage before the record
                // says the recording ended.
                it.fd.sync()
            }
        }.isSuccess
        change(id) {
            it.put("active", false)
            it.put("bytes", dataBytes)
            it.put("ended", System.currentTimeMillis())
            // A header write failure replaces the caller's error text with its own.
            it.put("error", if (fixed) error else "Не удалось обновить WAV")
        }
    }

    fun importAudio(uri: Uri) = scope.launch {
        val id = uid()
        val raw = File(filesDir, "$id.raw")
        try {
            notice.value = "Импорт аудио…"
            decodeAudio(this@Library, uri, raw)
            // Needs 16 MiB of free space beyond the raw size; if it is missing the import fails
            // and the raw file is still removed.
            require(filesDir.usableSpace > raw.length() + 16L * 1024 * 1024)
            file(id).outputStream().use {
                it.write(header(raw.length()))
                raw.inputStream().use { source -> source.copyTo(it) }
            }
            // The record is created inactive and finished right away, which also sets bytes and
            // ended from the written WAV.
            create(id, false)
            finish(id)
            notice.value = ""
            open.value = id
            if (enabled) recognize(id)
        } catch (e: Exception) {
            // Deletes the WAV only when no record was created, so a failure after create keeps the
            // file its record points to.
            if (get(id) == null) file(id).delete(); notice.value = "Не удалось импортировать. Проверьте формат и свободное место."
        } finally {
            raw.delete()
        }
    }

    @Synchronized fun recognize(id: String, retry: Boolean = false) {
        // A second call for an id already being processed returns without starting anything.
        if (!jobs.add(id)) return
        if (retry) {
            db.execSQL("INSERT INTO versions VALUES(?,?)", arrayOf(id, get(id).toString()))
            change(id) { put("segments", JSONArray()); put("cursor", 0); put("asr", "Распознавание"); remove("asrError") }
        }
        scope.launch { try { process(id) } catch (e: Exception) { change(id) { put("asrError", e.toString()) } } finally { synchronized(this@Library) { jobs.remove(id) } } }
    }

    @Throws(OrtException::class, IOException::class, NoSuchAlgorithmException::class)
    private suspend fun process(id: String) {
        var pending = 0L
        val started = now()
        Speech(this).use { speech ->
            change(id) { it.put("load", now() - started) }
            RandomAccessFile(file(id), "r").use { raf ->
                var start = get(id)!!.optLong("cursor")
                var lastProbe = -1L
                while (true) {
                    val current = get(id)!!
                    val active = current.optBoolean("active")
                    // Samples after the 44-byte WAV header, 16 per millisecond
                    val available = (raf.length() - 44) / 2
                    if (!active && available <= start) break
                    // While recording, it waits in 200 ms steps until at least 16,000 samples (one
                    // second) lie beyond both the cursor and the last probe.
                    if (active && (available - start < 16000 || available - lastProbe < 16000)) { delay(200); continue }
                    lastProbe = available
                    // Reads at most 20 seconds: 320,000 samples, or 640,000 bytes starting at 44 +
                    // start × 2.
                    val count = minOf(WINDOW.toLong(), available - start).toInt()
                    val pcmBytes = ByteArray(count * 2)
                    raf.seek(44 + start * 2)
                    raf.readFully(pcmBytes)
                    val pcm = ShortArray(count)
                    ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
                    // The chunk is final only when recording has stopped and it reaches the end of
                    // the file.
                    val final = !active && available - start == pcm.size.toLong()
                    val analysed = now()
                    val cut = speech.boundary(pcm, final)
                    if (cut == 0) {
                        pending += now() - analysed
                        // A zero cut is allowed only for a non-final chunk shorter than 20
                        // seconds; its analysis time is carried into the next chunk's cpu.
                        check(!final && pcm.size < WINDOW)
                        continue
                    }
                    val silence = cut < 0
                    // A negative cut marks silence of that many samples: the cursor advances but
                    // no text is produced.
                    val length = abs(cut)
                    require(length in 1..pcm.size)
                    val text = if (silence) "" else speech.transcribe(pcm.copyOf(length)).trim()
                    val cpu = now() - analysed + pending
                    pending = 0
                    val segmentStart = start
                    start += length
                    // Reads the process's peak resident memory from the VmHWM line, keeping only
                    // its digits, in kilobytes.
                    val peakKilobytes = File("/proc/self/status").useLines { lines ->
                        lines.firstOrNull { it.startsWith("VmHWM") }?.filter(Char::isDigit)?.toLongOrNull()
                    }
                    change(id) {
                        if (text.isNotEmpty()) {
                            // Segment times are samples divided by 16, in milliseconds; lag is how
                            // far the file end is ahead of the segment end, so 48,000 samples
                            // beyond it give 3,000 ms.
                            val lag = ((raf.length() - 44) / 2 - start) / 16
                            it.getJSONArray("segments").put(JSONObject().put("id", uid()).put("start", segmentStart / 16).put("end", start / 16).put("text", text).put("live", it.optBoolean("active")).put("lag", lag))
                            // Stored only once, as the audio length in milliseconds when the first
                            // text segment appears.
                            if (!it.has("first")) it.put("first", (raf.length() - 44) / 32)
                        }
                        it.put("cpu", it.optLong("cpu") + cpu)
                        it.put("cursor", start)
                        it.put("peakKB", peakKilobytes)
                        it.put("chunks", it.optInt("chunks") + 1)
                    }
                    lastProbe = start
                }
            }
        }
        // Runs after the loop ends, and sets the final asr status by whether the record has any
        // parts, along with the time from ended to now.
        change(id) {
            it.put("asr", if (it.parts().isEmpty()) "Речь не найдена" else "Готово")
            it.put("after", System.currentTimeMillis() - it.getLong("ended"))
        }
    }
}
