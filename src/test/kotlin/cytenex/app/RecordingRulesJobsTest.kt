/*
 * Covers rules applied while recording: the developer panel's live readings, personal labels
 * overriding the classifier's decision, and the sweep of clips and stats when a new night starts.
 * The panel test swaps in a stepped microphone so the screen can be read between frames. The other
 * two seed labels or old nights straight into the database, record through the shared record step,
 * then check files and rows.
 */
package cytenex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cytenex.app.audio.YamnetClassifier
import cytenex.app.db.EventEntity
import cytenex.app.db.NightEntity
import cytenex.app.db.PinnedEntity
import cytenex.app.db.TriageItemEntity
import cytenex.app.db.UserLabelEntity
import cytenex.app.db.WindowStatEntity
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** Jobs 19, 20 and 21: the live debug panel, personal labels while recording, the sweep at each new night. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class RecordingRulesJobsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Plays [chunk] one frame per permit: the screen is read while the engine waits for the next frame. */
    private class SteppedMic(val chunk: ShortArray) : ShadowAudioRecord.AudioRecordSource {
        // frames hands out one permit per frame. reads counts every read started, including one
        // that is blocked waiting for a permit.
        val frames = Semaphore(0); val reads = AtomicInteger()
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            // The count rises before acquire, so while a read is blocked, reads - 1 frames have
            // been delivered.
            reads.incrementAndGet(); frames.acquire(); chunk.copyInto(a, off, 0, n); return n
        }
        // Waits for the capture's first read, releases k permits, then waits until k more reads
        // have started. That means all k frames were delivered and the engine is blocked on the
        // next one; for example, from reads = 1, play(5) waits for 6.
        fun play(k: Int) {
            await { reads.get() > 0 }
            val next = reads.get() + k; frames.release(k); await(what = "$k frames") { reads.get() >= next }
        }
    }

    @Test fun debugPanelShowsTheLiveClassifier() {
        grantRecording(); val mic = SteppedMic(tone(590.0)).also { ShadowAudioRecord.setSource(it) }
        rule.tap("Ferramentas de desenvolvimento")
        rule.tap("Iniciar gravação")
        try {
            mic.play(5)
            // After 5 frames of the 590 Hz tone, the panel shows 5 of a 31-frame window and
            // Snoring among the top classes.
            rule.see("Nível: 77 dB  ·  piso: 77 dB"); rule.see("Janela: 5/31 frames"); rule.see("Top 5 agora:"); rule.see("Snoring")
            // 26 more frames complete the 31-frame window, which is then saved as ronco.
            mic.play(26)
            rule.see("Salvas 1 · triagem 0 · descartadas 0"); rule.see("Última janela: SAVE (ronco)")
            rule.onNodeWithText("Parar gravação").assertIsDisplayed().performClick()
        } finally { mic.frames.release(99) } // a stopped capture ends with the frame it is reading
        rule.see("parado")
    }

    @Test fun personalLabelsDecideDuringRecording() {
        // The labels store the embedding the real classifier gives for the same chunks the night
        // will play.
        val yamnet = YamnetClassifier(app)
        fun label(chunk: ShortArray, tipo: String?, acao: String) =
            UserLabelEntity(embedding = yamnet.classify(chunk, 0f).embedding, tipoId = tipo, acao = acao, criadoEm = 1)
        runBlocking {
            db.labels().insert(label(tone(560.0), "tosse", "MARK")) // breathing, else triaged
            db.labels().insert(label(tone(590.0), null, "DISCARD_ALWAYS")) // snoring, else saved
        }
        rule.reopen()
        // 31 frames each of silence, breathing and snoring. The MARK label turns breathing into a
        // tosse event and DISCARD_ALWAYS drops snoring, so one event and no triage items remain.
        val night = rule.record(List(31) { silence() } + List(31) { tone(560.0) } + List(31) { tone(590.0) })
        runBlocking {
            assertEquals(listOf("tosse"), db.events().byNightOnce(night).map { it.tipoId })
            assertEquals(0, db.triage().allOnce().size)
        }
    }

    @Test fun newNightSweepsOldAndReviewedClips() {
        // old is 20 days back. The reviewed night started one day ago and was reviewed now.
        val day = 86_400_000L; val now = System.currentTimeMillis(); val old = now - 20 * day
        // Five clip files: 0 to 2 belong to events and 3 to 4 to triage items.
        val clips = List(5) { File(app.filesDir, "c$it.ogg").apply { writeText("ogg") } }
        val (night, ids) = runBlocking {
            fun night(start: Long, reviewed: Long?) =
                NightEntity(inicio = start, fim = start + 1, modeloAparelho = "x", versaoLimiares = 1, revisadaEm = reviewed)
            val n = db.nights().insert(night(old, null))
            val seen = db.nights().insert(night(now - day, now))
            fun event(night: Long, ts: Long, c: Int) = EventEntity(nightId = night, tsInicio = ts, tsFim = ts, tipoId = "ronco",
                confianca = 1f, picoDb = 0f, mediaDb = 0f, clipPath = clips[c].path, descricao = "", origem = "ACUSTICA")
            // old (pinned, unpinned), then a reviewed night's clip
            val e = listOf(event(n, old, 0), event(n, old, 1), event(seen, now - day, 2)).map { db.events().insert(it) }
            val t = (3..4).map { db.triage().insert(TriageItemEntity(nightId = n, ts = old, clipPath = clips[it].path,
                embedding = FloatArray(1024))) }
            // Only event clip 0 and triage clip 3 are pinned.
            db.pinned().insert(PinnedEntity(alvoTipo = "EVENT", alvoId = e[0], criadoEm = now))
            db.pinned().insert(PinnedEntity(alvoTipo = "TRIAGE", alvoId = t[0], criadoEm = now))
            // Two stats rows on the old night, 400 and 300 days back. Only the 300-day one may
            // survive.
            listOf(400 * day, 300 * day).forEach { db.stats().insert(WindowStatEntity(n, now - it, 50f, null, 0f)) }
            n to e + t
        }
        rule.reopen()
        // An empty recording is enough for the sweep; record returns once one stat exists.
        rule.record(emptyList())
        val kept = listOf(true, false, false, true, false) // the pinned ones
        // Unpinned old clips 1 and 4, and clip 2 of the night reviewed a day ago, are deleted.
        assertEquals(kept, clips.map { it.exists() })
        runBlocking {
            // The first 3 ids are events and the last 2 are triage items, in clip order, so the
            // paths line up with kept.
            val paths = ids.take(3).map { db.events().byId(it)!!.clipPath } + ids.drop(3).map { db.triage().byId(it)!!.clipPath }
            assertEquals(kept, paths.map { it != null })
            assertEquals(listOf(now - 300 * day), db.stats().byNight(night).map { it.ts })
        }
    }
}
