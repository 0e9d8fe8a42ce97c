package ru.bralevia

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : Host() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 seconds for at least one node with this text, since these labels appear
     * asynchronously.
     */
    private fun shown(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun themeRecognitionServerAndDiagnostics() {
        record(ShortArray(1600))
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Речиум 0.1.1").assertExists()
        rule.onAllNodes(isToggleable())[0].performClick()
        // Recreating the activity shows the theme switch reads its state back rather than keeping
        // it in the view.
        rule.activityRule.scenario.recreate()
        rule.onAllNodes(isToggleable())[0].assertIsOn()
        assertTrue(app.prefs.getBoolean("dark", false))

        // The second switch turns recognition off; a record created afterwards gets Отключено
        // instead of starting recognition.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.onAllNodes(isToggleable())[1].assertIsOff()
        rule.waitUntil(5000) { !app.enabled }
        val id = uid().also { app.create(it, false) }
        assertEquals("Отключено", app[id]!!.optString("asr"))

        shown("standin/echo")
        // The status changes from failure to success as only this property changes, so each check
        // reads the address from it.
        System.setProperty("ru.bralevia.server", "http://127.0.0.1:9/")
        rule.onNodeWithText("Проверить снова").performClick()
        shown("Сервер анализа недоступен")
        System.setProperty("ru.bralevia.server", server.url)
        rule.onNodeWithText("Проверить снова").performClick()
        shown("standin/echo")

        rule.onNodeWithText("Диагностика").performScrollTo().performClick()
        val metrics = JSONObject(app.metrics())
        // Two recordings: the one made at the start and the one created with recognition off.
        assertEquals(2, metrics.getJSONArray("recordings").length())
        rule.onNodeWithText("\"recordings\"", substring = true).assertExists()
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        assertEquals(2, JSONObject(saved(rule.activity)).getJSONArray("recordings").length())
    }
}
