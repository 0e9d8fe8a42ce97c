package ru.bralevia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecognizeTest : Host() {
    private val second = ShortArray(16000)

    @Test fun speechBetweenSilencesIsTranscribedAndSilenceIsNot() {
        val id = record(second + speech + second, "Распознавание")
        val quiet = record(second + second + second, "Распознавание")
        app.recognize(id)
        app.recognize(quiet)
        until("recognition") { app[id]!!.optString("asr") != "Распознавание" && app[quiet]!!.optString("asr") != "Распознавание" }
        assertEquals("Речь не найдена", app[quiet]!!.optString("asr"))
        assertEquals("Готово", app[id]!!.optString("asr"))
        val parts = app[id]!!.parts()
        assertTrue(parts.isNotEmpty() && parts.all { it.body().isNotBlank() })
        // start and end are milliseconds: the speech starts after one second of silence
        assertTrue(parts.first().getLong("start") in 800..1100)
        assertTrue(parts.last().getLong("end") in 3000..(2000 + speech.size / 16))
    }

    @Test fun retryKeepsTheEarlierDocumentAndRecognizesAgain() {
        val id = record(second + speech + second, "Распознавание")
        app.recognize(id)
        until("recognition") { app[id]!!.optString("asr") == "Готово" }
        app.change(id) { parts().first().put("edit", "прежний текст") }
        app.recognize(id, true)
        until("recognition again") { app[id]!!.optString("asr") == "Готово" }
        assertNotEquals("прежний текст", app[id]!!.parts().first().body())
        assertTrue(app.hasArchive(id))
        assertTrue(app.previous(id).contains("прежний текст"))
    }

    @Test fun cutsFollowTheirRules() {
        val cuts = SpeechCuts()
        // leading silence is skipped up to the first speech frame
        repeat(3) { assertEquals(0, cuts.add(0.01f)) }
        assertEquals(-3 * FRAME, cuts.add(0.95f))
        // a phrase ends after a pause of 10 frames, a middling frame neither ends nor breaks the pause
        cuts.reset()
        assertEquals(0, cuts.add(0.95f))
        repeat(5) { assertEquals(0, cuts.add(0.01f)) }
        assertEquals(0, cuts.add(0.4f))
        repeat(4) { assertEquals(0, cuts.add(0.01f)) }
        assertEquals(11 * FRAME + FRAME, cuts.add(0.01f))
        // in a phrase: wait for more, unless the chunk is final or a whole window
        cuts.reset()
        cuts.add(0.95f)
        assertEquals(0, cuts.finish(FRAME + 100, false))
        assertEquals(FRAME + 100, cuts.finish(FRAME + 100, true))
        assertEquals(WINDOW, cuts.finish(WINDOW, false))
        // silence only: skip what was seen, all of it when final
        cuts.reset()
        assertEquals(0, cuts.finish(100, false))
        assertEquals(-100, cuts.finish(100, true))
        cuts.add(0.01f)
        assertEquals(-FRAME, cuts.finish(FRAME + 100, false))
    }
}
