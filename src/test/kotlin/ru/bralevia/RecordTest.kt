/*
 * Records through the UI with a scripted microphone and drives the Recorder service by hand,
 * passing it each intent the app starts. It checks that a mark raises the counter, that the file
 * stops growing while paused and grows again after resuming, and that a live draft fills during
 * recording. Finishing must clear app.live, leave WAV header sizes that agree with the file
 * length, keep the one mark and lead to finished recognition.
 */
package ru.bralevia

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecordTest : Host() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Kept across commands so every later intent reaches the same service instance instead of
     * building a new one.
     */
    private lateinit var service: ServiceController<Recorder>

    /** The host starts the service that the app asks for, or hands it the next command. */
    private fun deliver() {
        val intent: Intent = shadowOf(app).nextStartedService
        // The first command creates the service with start id 1; every later one reuses it with
        // start id 2.
        if (::service.isInitialized) service.withIntent(intent).startCommand(0, 2)
        else service = Robolectric.buildService(Recorder::class.java, intent).create().startCommand(0, 1)
    }

    @Test fun recordPauseMarkAndFinish() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // the microphone hears the speech clip and a second of silence over and over, 20 times as fast as real time
        val sound = speech + ShortArray(16000)
        // Never reset, so the looped clip carries on across pause and resume instead of starting
        // over.
        var at = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(5)
                    // The modulo wraps the read position, so the clip plus a second of silence
                    // repeats without end.
                    repeat(size) { data[offset + it] = sound[at++ % sound.size] }
                    return size
                }
            }
        }
        rule.onNodeWithText("Начать запись").performClick()
        deliver()
        // Waits until the live state reports more than 1000 ms recorded before looking at the
        // screen.
        rule.waitUntil(5000) { (app.live.value?.ms ?: 0) > 1000 }
        rule.onNodeWithText("Идёт запись").assertExists()
        val id = app.live.value!!.id
        // The mark button shows the count of marks so far, so one click moves its label from 0 to
        // 1.
        rule.onNodeWithText("＋ Отметка · 0").performClick()
        rule.onNodeWithText("＋ Отметка · 1").assertExists()

        rule.onNodeWithText("Пауза").performClick()
        deliver()
        rule.waitUntil(5000) { app.live.value!!.paused }
        // Gives the pause time to settle, then the length must stay the same over the next 300 ms.
        Thread.sleep(100)
        val paused = app.file(id).length()
        Thread.sleep(300)
        assertEquals(paused, app.file(id).length())
        rule.onNodeWithText("Продолжить").performClick()
        deliver()
        rule.waitUntil(5000) { app.file(id).length() > paused }

        // the draft fills while recording
        rule.waitUntil(20_000) { app[id]!!.parts().any { it.optBoolean("live") } }
        // Waits until the text of the last part, the draft, is shown on screen.
        rule.waitUntil(5000) { rule.onAllNodesWithText(app[id]!!.parts().last().body()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Завершить").performClick()
        deliver()
        rule.waitUntil(5000) { app.live.value == null }
        assertNull(app.live.value)
        val wav = app.file(id).readBytes()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF size at offset 4 is the file length minus 8; data size at offset 40 is the length
        // minus the 44-byte header, so a 32044-byte file must hold 32036 and 32000.
        assertEquals(wav.size - 8, header.getInt(4))
        assertEquals(wav.size - 44, header.getInt(40))
        assertEquals(1, app[id]!!.getJSONArray("marks").length())
        // finishing opens the record; back on the list it shows
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText(app[id]!!.title()).assertExists()
        rule.onNodeWithText("Идёт запись").assertDoesNotExist()
        rule.waitUntil(20_000) { app[id]!!.optString("asr") == "Готово" }
    }
}
