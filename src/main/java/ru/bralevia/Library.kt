/*
 * Helpers for reading library JSON records, formatting elapsed time, making ids and clock
 * readings, and building a WAV header for 16 kHz mono PCM.
 */
package ru.bralevia

import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.ranges.coerceAtLeast
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.rows(): List<JSONObject> = List(length()) { getJSONObject(it) }

fun JSONObject.parts(): List<JSONObject> = getJSONArray("segments").rows()

fun JSONObject.reports(): List<JSONObject> = getJSONArray("reports").rows()

fun JSONObject.id(): String = getString("id")

// 16 kHz mono 16-bit PCM is 32 bytes per millisecond
fun JSONObject.duration() = optLong("bytes") / 32

/**
 * Gives the newest report, or null when the reports list is empty.
 */
fun JSONObject.report() = reports().lastOrNull()

/**
 * Prefers the edited text, falls back to the original text, and gives an empty string when neither
 * key exists.
 */
fun JSONObject.body(): String = optString("edit", optString("text"))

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
