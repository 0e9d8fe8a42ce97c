package ru.bralevia

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalysisTest : Host() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun transcribed(): String {
        val id = record(ShortArray(32000))
        app.change(id) {
            put("segments", JSONArray().put(JSONObject().put("id", "a").put("start", 0).put("end", 900).put("text", "Хочу вырастить базилик дома"))
                .put(JSONObject().put("id", "b").put("start", 1000).put("end", 1900).put("text", "Пока не знаю, хватит ли света")))
        }
        return id
    }

    /** Points the server setting at a server that answers with the given status and analysis, for the block. */
    private fun <T> misbehaving(status: Int, answer: JSONObject, block: () -> T): T {
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/") { exchange ->
            val body = (if (exchange.requestURI.path == "/health") JSONObject().put("model", "standin/echo") else answer).toString().toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        other.start()
        System.setProperty("ru.bralevia.server", "http://127.0.0.1:${other.address.port}/")
        try { return block() } finally { System.setProperty("ru.bralevia.server", server.url); other.stop(0) }
    }

    @Test fun sendAReportReadItAndMakeAVersion() {
        val id = transcribed()
        app.open.value = id
        rule.onNodeWithText("Анализ").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Модель — standin/echo", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Текст будет передан через сервер", substring = true).assertExists()
        rule.onNodeWithText("Встреча").performClick()
        rule.onNodeWithText("Отправить на анализ").performClick()
        rule.waitUntil(10_000) { app[id]!!.report() != null }
        val report = app[id]!!.report()!!
        assertEquals("Conversation", report.getString("type"))
        assertEquals(listOf("a", "b"), report.getJSONArray("items").rows().map { it.getJSONArray("ids").getString(0) })
        rule.onNodeWithText("Обсуждение").assertExists()
        rule.onNodeWithText("Пока не знаю, хватит ли света").performClick()
        rule.onNodeWithText("00:01 / 00:02").assertExists()

        rule.onAllNodesWithText("Подробнее")[0].performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Подробно: ")
        rule.onNodeWithText("Сохранить").performClick()
        assertEquals(2, app[id]!!.reports().size)
        rule.onNodeWithText("Подробно: Хочу вырастить базилик дома").assertExists()
        rule.onNodeWithText("Версия 2 из 2 · Сменить").performClick()
        rule.onNodeWithText("Версия 1 из 2 · Сменить").assertExists()
        rule.onNodeWithText("Хочу вырастить базилик дома").assertExists()
        // analysing again keeps the latest report's type
        rule.onNodeWithContentDescription("Повторить анализ").performClick()
        rule.onNodeWithText("Повторить").performClick()
        rule.waitUntil(10_000) { app[id]!!.reports().size == 3 }
        assertEquals("Conversation", app[id]!!.report()!!.getString("type"))
    }

    @Test fun wrongAnswersSignaturesChecksAndTheDebugStart() {
        val id = transcribed()
        val item = JSONObject().put("section", "Главное").put("title", "Базилик").put("text", "Растить дома")
        for (answer in listOf(JSONObject().put("model", "other").put("type", "Auto").put("items", JSONArray().put(JSONObject(item.toString()).put("ids", JSONArray().put("s0")))),
            JSONObject().put("model", "standin/echo").put("type", "Auto").put("items", JSONArray().put(JSONObject(item.toString()).put("ids", JSONArray().put("s01")))))) {
            misbehaving(200, answer) {
                app.analyze(app[id]!!, "Auto", "standin/echo")
                until("the answer") { !app[id]!!.optBoolean("thinking") }
            }
            assertTrue(app[id]!!.reports().isEmpty())
            assertEquals("Не удалось получить проверяемый ответ. Проверьте подключение и повторите.", app[id]!!.optString("aiError"))
        }
        app.open.value = id
        rule.onNodeWithText("Анализ").performClick()
        rule.onNodeWithText("Не удалось получить проверяемый ответ", substring = true).assertExists()

        // the signature covers the body: another body than the signed one is refused
        fun post(signed: String, sent: String) = (URL(server.url + "analyze").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            DeviceIdentity.sign(this, signed.toByteArray())
            doOutput = true
            outputStream.use { it.write(sent.toByteArray()) }
            responseCode
        }
        val body = JSONObject().put("type", "Auto").put("segments", JSONArray()).toString()
        assertEquals(200, post(body, body))
        assertEquals(401, post(body, body.replace("Auto", "Note")))

        assertTrue(JSONObject(analysisCheck()).getBoolean("verified"))
        val refused = JSONObject(misbehaving(503, JSONObject()) { analysisCheck() })
        assertEquals(503, refused.getInt("status"))
        assertFalse(refused.has("verified"))

        // a record deleted while its analysis runs stays deleted, also after a restart
        val gone = transcribed()
        synchronized(app) { app.analyze(app[gone]!!, "Auto", "standin/echo"); app.memosManager.delete(gone) }
        until("the analysis") { app.scope.coroutineContext.job.children.none() }

        File(app.noBackupFilesDir, "check-analysis").createNewFile()
        app.onCreate()
        assertNull(app[gone])
        val check = File(app.noBackupFilesDir, "analysis-check.json")
        until("the check") { check.exists() }
        assertTrue(JSONObject(check.readText()).getBoolean("verified"))
        assertEquals(DeviceIdentity.publicKey(), File(app.noBackupFilesDir, "device.spki").readText())
    }
}
