/*
 * Drives the main list under Robolectric with three seeded records: one with a text segment, one
 * left in recognition and one whose recognition fails. It checks the failure and progress markers,
 * then searches and checks the bolded match and the similarity label. It long-presses the result
 * to share it, and last shows a notice that must vanish within five seconds of test-clock time.
 */
package ru.bralevia

import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListTest : Host() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun marksSearchShareAndNotice() {
        val done = record(ShortArray(1600))
        // The segment is written with its text directly, so search has something to match without
        // running recognition.
        app.change(done) { put("name", "Огород").put("segments", JSONArray().put(JSONObject().put("id", "a").put("start", 0).put("end", 100).put("text", "Хочу вырастить базилик дома"))) }
        val running = uid().also { app.create(it, false); app.change(it) { put("name", "Идёт") } }
        // recognition of a record whose audio is gone fails
        val failed = uid().also { app.create(it, false); app.change(it) { put("name", "Сбой") }; app.recognize(it) }
        // The failure is set asynchronously, so the marker counts below wait for asrError first.
        rule.waitUntil(20_000) { app[failed]!!.has("asrError") }
        rule.onAllNodesWithText("×").assertCountEquals(1)
        // One indeterminate spinner, matching the single record still in Распознавание, as the
        // next assertion checks.
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(1)
        assertEquals("Распознавание", app[running]!!.optString("asr"))

        rule.onNodeWithContentDescription("Поиск").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("базил")
        // The running record contains no "базил", so it drops out of the results.
        rule.onNodeWithText("Идёт", substring = true).assertDoesNotExist()
        val snippet = rule.onNodeWithText("вырастить", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first { "вырастить" in it }
        val bold = snippet.spanStyles.single { it.item.fontWeight == FontWeight.Bold }
        // In "Хочу вырастить базилик дома" the query starts after "Хочу " and "вырастить ", 15
        // characters, so the bold span must cover 15 to 20.
        assertEquals("базил", snippet.text.substring(bold.start, bold.end))
        assertEquals("Хочу вырастить базилик дома", snippet.text)
        rule.onNodeWithText("Близость 71 %").assertExists()

        rule.onNodeWithText("вырастить", substring = true).performTouchInput { longClick() }
        val chooser = shadowOf(app).nextStartedActivity
        // The chooser wraps the real send intent in EXTRA_INTENT; its text must equal the record's
        // document(false).
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(app[done]!!.document(false), send.getStringExtra(Intent.EXTRA_TEXT))

        rule.onNodeWithContentDescription("Поиск").performClick()
        app.notice.value = "Файл сохранён"
        rule.onNodeWithText("Файл сохранён").assertExists()
        // The compose test clock is moved 5000 ms forward, after which the notice must be gone.
        rule.mainClock.advanceTimeBy(5000)
        rule.onNodeWithText("Файл сохранён").assertDoesNotExist()
    }
}
