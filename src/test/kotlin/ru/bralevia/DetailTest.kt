package ru.bralevia

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailTest : Host() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun part(id: String, start: Long, text: String) = JSONObject().put("id", id).put("start", start).put("end", start + 800).put("text", text)

    private fun edit(text: String) {
        val field = hasSetTextAction() and hasAnyAncestor(isDialog())
        rule.onNode(field).performTextClearance()
        rule.onNode(field).performTextInput(text)
        rule.onNodeWithText("Сохранить").performClick()
    }

    @Test fun transcriptPlaybackMarksRenameAndExport() {
        val id = record(ShortArray(40000))
        app.change(id) {
            put("segments", JSONArray().put(part("a", 500, "первая часть")).put(part("b", 1600, "вторая часть")))
            put("marks", JSONArray().put(JSONObject().put("start", 1000).put("created", 1)))
        }
        app.open.value = id
        rule.onNodeWithText("Стенограмма").performClick()
        // a segment's start is in ms: a tap seeks there
        rule.onNodeWithText("вторая часть").performClick()
        rule.onNodeWithText("00:01 / 00:02").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("вторая")
        rule.onNodeWithText("первая часть").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onAllNodesWithContentDescription("исправить")[0].performClick()
        rule.onNode(hasSetTextAction() and hasText("первая часть")).assertExists()
        edit("первая, исправленная")
        assertEquals("первая, исправленная", app[id]!!.parts()[0].body())

        // the mark plays from its start: playback runs to the end
        rule.onNodeWithText("Отметки").performClick()
        rule.onNodeWithText("00:01–00:00", substring = true).performClick()
        until("the end of playback") { rule.mainClock.advanceTimeBy(200); rule.onAllNodesWithText("00:02 / 00:02").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("1.0×").performClick()
        rule.onNodeWithText("1.25×").assertExists()

        rule.onNodeWithContentDescription("Переименовать").performClick()
        edit("Огород")
        assertEquals("Огород", app[id]!!.title())

        rule.onNodeWithContentDescription("Экспорт").performClick()
        rule.onNodeWithText("Экспорт MD").performClick()
        // the text to save outlives the screen, which may be recreated while the picker is open
        rule.activityRule.scenario.recreate()
        assertEquals(app[id]!!.document(true), saved(rule.activity))
    }

    @Test fun retryThenDelete() {
        val id = record(ShortArray(16000) + speech + ShortArray(16000), "Речь не найдена")
        app.open.value = id
        rule.onNodeWithText("Распознать").assertExists()
        rule.onNodeWithContentDescription("Повторить распознавание").performClick()
        rule.onNodeWithText("Повторить обработку?").assertExists()
        rule.onNodeWithText("Повторить").performClick()
        rule.waitUntil(20_000) { app[id]!!.optString("asr") == "Готово" }
        assertTrue(app.previous(id).isNotEmpty())
        rule.onNodeWithText("Стенограмма").performClick()
        rule.onNodeWithText("Создать отчёт").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Отправить на анализ").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Ещё").performClick()
        rule.onNodeWithText("Изменения файла").performClick()
        rule.onNodeWithText("Сохранить файл?").assertExists()
        rule.onNodeWithText("Закрыть").performClick()

        rule.onNodeWithContentDescription("Ещё").performClick()
        rule.onNodeWithText("Удалить").performClick()
        rule.onNodeWithText("Здесь будут ваши записи").assertExists()
        assertNull(app[id])
        assertFalse(app.file(id).exists())
        assertFalse(app.hasArchive(id))
        app.onCreate()
        assertTrue(app.records.value.isEmpty())

        val broken = record(ShortArray(1600))
        app.file(broken).writeText("not a sound file at all, not a sound file at all, not a sound file")
        app.open.value = broken
        until("the failure") { rule.onAllNodesWithText("Не удалось воспроизвести файл").fetchSemanticsNodes().isNotEmpty() }
    }
}
