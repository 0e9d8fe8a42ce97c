/*
 * Stand-in for the analysis server, which can't be had here, on 127.0.0.1. GET /health names its
 * model; POST /analyze checks the device's signature (the X-Bralevia-* headers over host, method,
 * path, time, nonce and the body) against the public key that key() gives, refusing a bad one with
 * 401, and answers one item per segment that has text: its id, a section after the requested type,
 * its first words as the title and its text; the report's title is the first item's. With no text
 * at all the type is "Unknown".
 */
package ru.bralevia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class AnalysisServer(private val key: () -> String, private val model: String = "standin/echo") : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/health") { answer(it, 200, JSONObject().put("model", model)) }
        server.createContext("/analyze") { exchange ->
            val body = exchange.requestBody.readBytes()
            if (!signed(exchange, body)) return@createContext answer(exchange, 401, JSONObject().put("error", "signature"))
            val request = JSONObject(String(body))
            val items = JSONArray()
            val segments = request.getJSONArray("segments")
            for (i in 0 until segments.length()) {
                val segment = segments.getJSONObject(i)
                val text = segment.optString("text").trim()
                if (text.isEmpty()) continue
                items.put(JSONObject().put("ids", JSONArray().put(segment.getString("id"))).put("section", SECTIONS[request.optString("type")] ?: "Главное")
                    .put("title", text.split(" ").take(3).joinToString(" ")).put("text", text))
            }
            val title = items.optJSONObject(0)?.getString("title") ?: "Без темы"
            answer(exchange, 200, JSONObject().put("model", model).put("type", if (items.length() == 0) "Unknown" else request.optString("type")).put("title", title).put("items", items))
        }
        server.start()
    }

    private fun signed(exchange: HttpExchange, body: ByteArray): Boolean = runCatching {
        val headers = exchange.requestHeaders
        val heading = listOf(exchange.requestHeaders.getFirst("Host").substringBefore(':'), exchange.requestMethod, exchange.requestURI.path,
            headers.getFirst("X-Bralevia-Time"), headers.getFirst("X-Bralevia-Nonce"), "").joinToString("\n")
        val public = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key())))
        Signature.getInstance("SHA256withECDSA").apply { initVerify(public); update(heading.toByteArray()); update(body) }
            .verify(Base64.getDecoder().decode(headers.getFirst("X-Bralevia-Signature")))
    }.getOrDefault(false)

    private fun answer(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    private companion object {
        val SECTIONS = mapOf("Auto" to "Главное", "Conversation" to "Обсуждение", "PersonalNote" to "Заметки")
    }
}
