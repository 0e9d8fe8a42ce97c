/*
 * Checks that a fresh install shows the empty list, with a screenshot, and that app start repairs
 * records an earlier run left unfinished. Rows are written straight into the records table, then
 * onCreate runs again and the list order, the recovered audio, the error texts and resumed
 * recognition are checked.
 */
package ru.bralevia

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start: MainActivity through the manifest's Library, then a screenshot in target/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : Host() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freshInstallShowsTheEmptyList() {
        rule.onNodeWithText("Записи").assertIsDisplayed()
        rule.onNodeWithText("Здесь будут ваши записи").assertIsDisplayed()
        shot(rule.activity, "start")
    }

    @Test fun startFinishesWhatAnEarlierRunLeft() {
        // Writes the JSON row into the records table directly, bypassing the app's own record
        // creation.
        fun doc(created: Long, state: JSONObject.() -> Unit) = uid().also { id ->
            val r = JSONObject().put("id", id).put("created", created).put("segments", JSONArray()).put("reports", JSONArray()).put("marks", JSONArray())
            app.db.execSQL("INSERT INTO records VALUES(?,?)", arrayOf(id, r.apply(state).toString()))
        }
        val active = doc(1) { put("active", true).put("asr", "Отключено") }
        // 1045 bytes are a 44-byte header and 1001 data bytes; the checks below expect 1000, whole
        // two-byte samples.
        app.file(active).writeBytes(ByteArray(1045))
        val recognizing = doc(2) { put("asr", "Распознавание").put("ended", 2) }
        wav(recognizing, ShortArray(16000) + speech + ShortArray(16000))
        val analysing = doc(3) { put("thinking", true).put("asr", "Готово") }
        app.onCreate()
        // Listed newest first by created: 3, 2, then 1.
        assertEquals(listOf(analysing, recognizing, active), app.records.value.map { it.id() })
        assertEquals(1000L, app[active]!!.getLong("bytes"))
        assertEquals("Запись прервалась. Восстановлена доступная часть.", app[active]!!.getString("error"))
        // The repaired header's data size at offset 40 must match the recovered 1000 bytes.
        assertEquals(1000, ByteBuffer.wrap(app.file(active).readBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt(40))
        // An analysis that was running when the earlier run ended is marked as interrupted.
        assertEquals("Анализ прерван", app[analysing]!!.getString("aiError"))
        // The record left in recognition is recognized again after start.
        until("recognition") { app[recognizing]!!.optString("asr") == "Готово" }
        rule.onNodeWithText("Здесь будут ваши записи").assertDoesNotExist()
    }
}
