/*
 * Records a full scripted night from Home through MonitorService and checks what it leaves in the
 * database, then checks how audio capture fails when the microphone cannot start. The scripted
 * microphone feeds a fixed sequence of chunks. The test waits on database rows rather than on
 * time, stops with PARAR and runs the started service again so the stop is handled. A shadow of
 * AudioRecord makes the start fail in the second test.
 */
package cytenex.app

import android.media.AudioRecord
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cytenex.app.audio.AudioCapture
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** Jobs 1 and 2: INICIAR records a night through MonitorService; PARAR ends it. */
@RunWith(RobolectricTestRunner::class)
class RecordNightTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun recordsANightFromHome() {
        // The script below is 94 chunks (1 + 31 + 10 + 12 + 1 + 8 + 31). The null first read is
        // what produces the single gap.
        grantRecording(); plugCharger()
        // a failed first read (a gap), snoring, breathing, a 12 s pause ended by a gasp, breathing, noise
        Microphone(listOf(null) + List(31) { tone(590.0) } + List(10) { tone(560.0) } + List(12) { silence() } +
            listOf(tone(606.0)) + List(8) { tone(560.0) } + List(31) { noise(it) }).play()
        rule.onNodeWithText("Resolver Microfone").performClick() // the checklist re-reads the granted permissions
        rule.onNodeWithText("INICIAR").performClick()
        val service = runStartedService()
        // Starting must put the service in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        rule.see("gravando", timeoutMs = 5_000)

        await(what = "the night row") { runBlocking { db.nights().latest() != null } }
        val night = runBlocking { db.nights().latest()!! }
        // A triage item with a clip shows that the script has run far enough. Waiting on rows
        // rather than time makes the test not depend on the engine's speed.
        await(60_000, "the scripted night") { runBlocking { db.triage().allOnce().any { it.clipPath != null } } }
        rule.onNodeWithText("PARAR").performClick()
        // PARAR sends the stop. Running the started service again has it processed before fim is
        // awaited.
        runStartedService(service)
        await(what = "the end of the night") { runBlocking { db.nights().byId(night.id)!!.fim != null } }

        runBlocking {
            val events = db.events().byNightOnce(night.id)
            // snoring and the gasp saved as windows; the pause's 90 s context clip saved as it ends
            assertEquals(setOf("ronco/ACUSTICA", "respiracao_anormal/ACUSTICA", "respiracao_anormal/CONTEXTO_APNEIA"),
                events.map { "${it.tipoId}/${it.origem}" }.toSet())
            assertTrue(events.all { File(it.clipPath!!).length() > 0 && it.clipPath!!.endsWith(".ogg") })
            val pause = db.apnea().byNightOnce(night.id).single()
            // Each silent chunk counts as 975 ms, so 12 of them make an 11,700 ms pause. Because
            // it ends with the 606 Hz chunk, the pause is marked as ending with a gasp.
            assertEquals(12 * 975L, pause.duracaoMs)
            assertTrue(pause.terminadoComOfego)
            // With one stat per 5 frames, 94 chunks give at least 18 stats.
            assertTrue(db.stats().byNight(night.id).size >= 18)
            val gap = db.gaps().byNight(night.id).single()
            assertNotNull(gap.tsFim)
            // The gap from the null first read is closed. Its reason must contain -3, and it is
            // printed as the message if it does not.
            assertTrue(gap.motivo, gap.motivo.contains("-3"))
        }
        rule.see("parado", timeoutMs = 5_000)
        rule.onNodeWithText("Última noite").performScrollTo()
        rule.see("3 eventos · 1 pausas respiratórias · 1 buracos", timeoutMs = 5_000)
    }

    /** Another app holds the microphone: the recorder is made, but it does not start. */
    @Implements(AudioRecord::class)
    class HeldMicrophone {
        @RealObject lateinit var record: AudioRecord
        /**
         * Returning -1 makes the native start fail. Every recorder that reaches start is kept in
         * made for inspection.
         */
        @Implementation fun native_start(syncEvent: Int, sessionId: Int): Int { made += record; return -1 }
        /**
         * made lives in the companion, so it is shared by all instances and keeps its entries
         * across tests in the same process.
         */
        companion object { val made = mutableListOf<AudioRecord>() }
    }

    /** The capture fails with the reason a gap records, and gives the recorder back. */
    @Test @Config(shadows = [HeldMicrophone::class]) fun heldMicrophoneFailsAndIsReleased() {
        // chunks() is a flow, so the failure surfaces only when it is collected, at the first
        // element.
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { AudioCapture.chunks().first() } }
        assertEquals("microfone indisponível (tomado por outro app?)", e.message)
        // The last recorder made must read STATE_UNINITIALIZED, which shows the failed capture
        // gave it back.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, HeldMicrophone.made.last().state)
    }
}
