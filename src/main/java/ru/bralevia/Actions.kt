/*
 * Talks to a remote analysis service and turns recordings into reports, exports and diagnostics.
 * Every network call goes through request, which signs the exact bytes it sends and accepts only
 * status 200. analysisCheck and provider use the health endpoint to read the current model name.
 * analyze sends a snapshot of a record's parts and rejects any answer from a different model. It
 * then maps the answer's segment ids back to part ids before storing the report. document renders
 * a record as plain text or Markdown, and metrics gathers per-recording and device figures as
 * indented JSON.
 */
package ru.bralevia

import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Without data this is a health check (GET), otherwise an analysis request (POST). The server is
// the setting ru.bralevia.server (a system property), https://api.example/ by default.
private fun request(data: JSONObject? = null): JSONObject {
    val url = URL(System.getProperty("ru.bralevia.server", "https://api.example/") + if (data == null) "health" else "analyze")
    val connection = url.openConnection() as HttpURLConnection
    try {
        // Redirects are off, so the request and its signature only ever reach the named host.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        // Analysis gets 95 s to respond; the health check gets the same 10 s as connecting.
        connection.readTimeout = if (data == null) 10_000 else 95_000
        connection.useCaches = false
        connection.requestMethod = if (data == null) "GET" else "POST"
        val payload = data?.toString()?.toByteArray() ?: ByteArray(0)
        // Signing happens before the body is written and uses the same bytes, which are empty for
        // a GET.
        DeviceIdentity.sign(connection, payload)
        if (data != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(payload) }
        }
        // Any status other than 200 throws AnalysisFailure carrying that code; the finally block
        // still disconnects.
        if (connection.responseCode != 200) {
            throw AnalysisFailure(connection.responseCode)
        }
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    } finally { connection.disconnect() }
}

/**
 * Runs a health call, then a fixed one-segment analysis, and returns the findings as a JSON string
 * instead of throwing.
 */
fun analysisCheck(): String {
    val out = JSONObject()
    val start = now()
    try {
        out.put("model", request().getString("model"))
        val source = JSONObject().put("id", "s0").put("text", "Хочу вырастить базилик дома. Пока не знаю, достаточно ли света.")
        val result = request(JSONObject().put("type", "Auto").put("segments", JSONArray().put(source)))
        val items = result.getJSONArray("items").let(rows)
        out.put("type", result.getString("type"))
            .put("items", items.size)
        // The check passes only if both calls name the same model and there is at least one item.
        // Each item's first id must be "s0" and its text must not be blank.
        val valid =
            result.getString("model") == out.getString("model") &&
                items.isNotEmpty() &&
                items.all { item ->
                    item.getJSONArray("ids").getString(0) == "s0" &&
                        item.getString("text").isNotBlank()
                }
        out.put("verified", valid)
    } catch (error: Exception) {
        // status stays absent unless the failure was an HTTP one, because org.json drops keys put
        // with null.
        out.put("error", error::class.java.simpleName)
            .put("status", (error as? AnalysisFailure)?.status)
    }
    return out.put("elapsedMs", now() - start).toString()
}

/**
 * Gives null on any failure, so callers comparing it to a model name treat an unreachable service
 * as a mismatch.
 */
suspend fun provider(): String? =
    withContext(Dispatchers.IO) {
        runCatching { request().getString("model") }.getOrNull()
    }

fun Library.analyze(r: JSONObject, type: String, model: String) {
    val recordId = id(r)
    // This runs before the coroutine starts, so the record shows as busy with no old error
    // straight away.
    change(recordId) {
        it.put("thinking", true)
        it.put("aiError", "")
    }
    scope.launch {
        val t0 = now()
        try {
            check(provider() == model)
            // The parts are captured once, so both the ids in the answer and the stale check refer
            // to what was actually sent.
            val shot = parts(r)
            val payload = JSONArray()
            shot.forEachIndexed { i, part ->
                payload.put(JSONObject().put("id", "s$i").put("text", body(part)))
            }
            val result = request(JSONObject().put("type", type).put("segments", payload))
            require(result.getString("model") == model)
            // Map the "s<index>" segment ids in the answer back to the record's part ids.
            result.getJSONArray("items")
                .let(rows)
                .forEach { item ->
                    val ids = item.getJSONArray("ids")
                    require(ids.length() > 0)
                    for (j in 0 until ids.length()) {
                        val token = ids.getString(j)
                        // Parsing and then rebuilding the token rejects forms such as "s01" or
                        // "s+1". A non-numeric or out-of-range index throws, and the catch below
                        // handles it.
                        val source = token.removePrefix("s").toInt()
                        require(token == "s$source")
                        // This overwrites the answer's own array in place, so the stored report
                        // holds part ids rather than "s" tokens.
                        ids.put(j, id(shot[source]))
                    }
                }
            result.put("created", System.currentTimeMillis())
            change(recordId) {
                it.getJSONArray("reports").put(result)
                it.put("thinking", false)
                it.put("aiMs", now() - t0)
                it.put("readyMs", System.currentTimeMillis() - it.getLong("ended"))
                val fresh = parts(it).map(body)
                val sent = shot.map(body)
                // stale is true when the part texts changed while the request was in flight.
                it.put("stale", fresh != sent)
            }
        } catch (_: Exception) {
            change(recordId) {
                it.put("thinking", false)
                it.put("aiError", "Не удалось получить проверяемый ответ. Проверьте подключение и повторите.")
            }
        }
    }
}

/**
 * Sends the record for analysis of the given type with the model the server names now; with no
 * server, analyze fails its check and stores the error text.
 */
fun Library.reanalyze(id: String, type: String) = scope.launch { get(id)?.let { analyze(it, type, provider() ?: "") } }

/**
 * With md true, the title and section lines get Markdown heading markers; otherwise the output is
 * plain text.
 */
fun JSONObject.document(md: Boolean): String {
    val out = StringBuilder()
    out.append((if (md) "# " else "") + title(this)).append('\n')
    // With no report, the output is just the title followed by the transcript.
    report(this)?.getJSONArray("items")?.let(rows)?.forEach { item ->
        val ids = item.getJSONArray("ids")
        out.append('\n')
        val label = if (md) "## " else ""
        out.append(label + item.optString("section") + " " + item.optString("title")).append('\n')
        out.append(body(item)).append('\n')
        // Each id is looked up in the record's parts; ids with no matching part add no timestamp
        // line.
        for (i in 0 until ids.length()) parts(this).firstOrNull { id(it) == ids.getString(i) }
            ?.let { out.append(timestamp(it.getLong("start"))).append('\n') }
    }
    out.append('\n').append(if (md) "## Стенограмма" else "Стенограмма").append('\n')
    parts(this).forEach {
        out.append(timestamp(it.getLong("start")) + "  " + body(it)).append('\n')
    }
    return out.toString()
}

fun Library.metrics(): String {
    val reports = JSONArray()
    records.value.forEach { r ->
        val entry = JSONObject()
        listOf("bytes", "startMs", "load", "cpu", "first", "peakKB", "after", "aiMs", "readyMs", "chunks", "asr", "asrError", "aiError", "error").forEach {
            if (r.has(it)) entry.put(it, r.get(it))
        }
        // File length without its 44-byte header, at 32 bytes per millisecond.
        val audioMs = (file(id(r)).length() - 44L).coerceAtLeast(0L) / 32L
        // The cursor is divided by 16 to give milliseconds, so a cursor of 160,000 gives 10,000
        // ms.
        val processed = r.optLong("cursor") / 16L
        val segments = parts(r)
        entry.put("audioMs", audioMs).put("processedMs", processed).put("pendingMs", max(0L, audioMs - processed)).put("segments", segments.size)
        entry.put("liveSegments", segments.count { it.optBoolean("live") })
        entry.put("liveLagMs", JSONArray(segments.filter { it.optBoolean("live") }.map { it.optLong("lag") }))
        // This is a ceiling division: 25,000 ms pending gives (25,000 + 19,999) / 20,000 = 2
        // windows.
        entry.put("pendingWindows20s", (max(0L, audioMs - processed) + 19_999L) / 20_000L)
        // Omitted while nothing has been processed, which avoids dividing by zero.
        if (processed > 0L) entry.put("rtf", r.optLong("cpu").toDouble() / processed)
        reports.put(entry)
    }
    // Battery capacity and thermal status are read at call time, next to the device model and
    // startup figure.
    return JSONObject().put("startupMs", startup).put("device", Build.MODEL)
        .put("runtime", "GigaAM v3 E2E CTC int8 • ORT 1.32.0 CPU 2 • Silero VAD")
        .put("battery", getSystemService(BatteryManager::class.java).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
        .put("thermal", getSystemService(PowerManager::class.java).currentThermalStatus)
        .put("recordings", reports)
        .toString(2)
}
