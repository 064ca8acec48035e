/*
 * Drives NightRepository with synthetic frames and window decisions and checks what lands in the
 * database and under filesDir. Frames and windows count only between startNight and close. SAVE
 * windows become events with a clip, TRIAGE windows become triage items, and DISCARD windows are
 * kept only in debug mode. startNight and closeNightAndPurge run the retention sweep over clips
 * and stats.
 */
package cytenex.app.data

import cytenex.app.*
import cytenex.app.db.*
import cytenex.core.*
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 7, 14, 21: what a recording stores per frame and per window, and the retention sweep. */
@RunWith(RobolectricTestRunner::class)
class NightRepositoryTest {
    @get:Rule val fresh = FreshApp()
    /**
     * Default thresholds give 14-day clip and 365-day stats retention, per the retention tests.
     */
    private fun repo(debug: Boolean = false) = NightRepository(app, db, SoundTaxonomy.load(), Thresholds(), debug)
    /**
     * One 0.9 class score among 521 classes, a zero embedding, and the frame's level in dB.
     */
    private fun frame(cls: Int, level: Float) = FrameResult(FloatArray(521).also { it[cls] = 0.9f }, FloatArray(1024), level)
    private fun window(a: WindowAction, type: String?) =
        WindowDecision(a, type, 0.8f, 70f, 50f, 5, FloatArray(1024) { it / 1024f }, DecisionSource.AUTO)
    private fun files(dir: String) = File(app.filesDir, dir).walk().filter { it.isFile }.toList()

    @Test fun storesStatsAndWindowsOnlyForAnOpenNight() = runBlocking {
        val r = repo()
        // Sent before startNight, so neither this frame nor this window may leave any trace.
        r.onFrame(frame(38, 80f)); r.onWindowClosed(window(WindowAction.SAVE, "ronco"), tone(590.0))
        val night = r.startNight()
        // 5th frame tops class 42 (tosse), 10th class 1 (no type); the peak is the 3rd frame's
        for (i in 1..10) { r.onFrame(frame(if (i == 5) 42 else if (i == 10) 1 else 38, if (i == 3) 55f else 40f + i)); Thread.sleep(2) }
        // Two stat rows for ten frames, each holding its frames' peak level and the type of its
        // last frame: 55 from frame 3 with tosse from frame 5, then 50 from frame 10 with class 1,
        // which maps to no type.
        assertEquals(listOf(55f to "tosse", 50f to null), db.stats().byNight(night).map { it.db to it.tipoTopoId })

        r.onWindowClosed(window(WindowAction.SAVE, "ronco"), tone(590.0))
        r.onWindowClosed(window(WindowAction.TRIAGE, null), tone(590.0))
        r.onWindowClosed(window(WindowAction.DISCARD, null), tone(590.0))
        val ev = db.events().byNightOnce(night).single()
        // The event spans exactly the one tone chunk passed in: 975 ms.
        assertEquals(975L, ev.tsFim - ev.tsInicio)
        assertTrue(ev.descricao, ev.descricao.endsWith(" — Ronco alto (80%), 5 s contínuos, pico 70 dB."))
        assertEquals(1024, ev.embedding.size)
        val tri = db.triage().allOnce().single()
        assertEquals(night, tri.nightId)
        // Only the SAVE window and the TRIAGE window leave clip files.
        assertEquals(setOf(ev.clipPath, tri.clipPath), files("clips").map { it.path }.toSet())
        // Without the debug flag, nothing is written under debug.
        assertEquals(emptyList<File>(), files("debug"))
    }

    @Test fun calibrationModeWritesFramesAndKeepsDiscardedWindows() = runBlocking {
        val r = repo(debug = true)
        val night = r.startNight()
        repeat(3) { r.onFrame(frame(38, 40f)) }
        r.onWindowClosed(window(WindowAction.DISCARD, null), tone(590.0))
        // In debug mode each frame adds one CSV line ending in level, top class and its score.
        val lines = File(app.filesDir, "debug/night_$night.csv").readLines()
        assertEquals(3, lines.size)
        assertTrue(lines[0], lines.all { it.endsWith(",40.0,38,0.9") })
        // The discarded window's audio is kept under debug/<night id> as win_<digits>.ogg.
        val kept = files("debug/$night").single()
        assertTrue(kept.name, kept.name.matches(Regex("win_\\d+\\.ogg")) && kept.length() > 0)
    }

    @Test fun sweepKeepsPinnedClipsAndDropsExpiredOrReviewed() = runBlocking {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        suspend fun night() = db.nights().insert(NightEntity(inicio = now - 20 * day, fim = now, modeloAparelho = "m", versaoLimiares = 1))
        fun clip() = File.createTempFile("clip", ".ogg", app.filesDir).path
        suspend fun event(n: Long, age: Long) = db.events().insert(EventEntity(nightId = n, tsInicio = now - age, tsFim = now,
            tipoId = "ronco", confianca = 1f, picoDb = 0f, mediaDb = 0f, clipPath = clip(), descricao = "", origem = "ACUSTICA"))
        suspend fun pin(tipo: String, id: Long) = db.pinned().insert(PinnedEntity(alvoTipo = tipo, alvoId = id, criadoEm = now))
        // Night a stays open and unreviewed; night b is later closed by closeNightAndPurge.
        val (a, b) = night() to night()
        val pinnedOld = event(a, 20 * day).also { pin("EVENT", it) }
        // About 15 days old, which is over the 14-day limit, so its clip goes.
        val expired = event(a, 15 * day + 60_000)
        // Just over 14 days counts as 14, which is still kept.
        val lastDay = event(a, 14 * day + 60_000)
        val recent = event(b, 0)
        val freshPinned = event(b, 0).also { pin("EVENT", it) }
        val tri = db.triage().insert(TriageItemEntity(nightId = b, ts = now, clipPath = clip(), embedding = FloatArray(0)))
        val triPinned = db.triage().insert(TriageItemEntity(nightId = b, ts = now, clipPath = clip(), embedding = FloatArray(0)))
        pin("TRIAGE", triPinned)
        // 366 days is past stats retention and 364 is within it, so only the 2f row of night a
        // survives.
        db.stats().insert(WindowStatEntity(a, now - 366 * day, 1f, null, 0f))
        db.stats().insert(WindowStatEntity(a, now - 364 * day, 2f, null, 0f))
        val paths = (listOf(pinnedOld, expired, lastDay, recent, freshPinned).map { db.events().byId(it)!!.clipPath } +
            listOf(tri, triPinned).map { db.triage().byId(it)!!.clipPath }).map { it!! }
        suspend fun kept() = listOf(pinnedOld, expired, lastDay, recent, freshPinned).map { db.events().byId(it)!!.clipPath != null } +
            listOf(tri, triPinned).map { db.triage().byId(it)!!.clipPath != null }

        val r = repo()
        r.startNight()
        // The order is pinnedOld, expired, lastDay, recent, freshPinned, tri, triPinned;
        // startNight's sweep removes only the expired clip.
        assertEquals(listOf(true, false, true, true, true, true, true), kept())
        // Clearing a clip path must also delete the file, and only that file.
        assertEquals(kept(), paths.map { File(it).exists() })
        assertEquals(listOf(2f), db.stats().byNight(a).map { it.db })

        r.closeNightAndPurge(b)
        assertNotNull(db.nights().byId(b)!!.revisadaEm)
        // Closing night b drops its unpinned clips, recent and tri, and keeps the pinned ones;
        // night a is untouched.
        assertEquals(listOf(true, false, true, false, true, false, true), kept())
        assertEquals(kept(), paths.map { File(it).exists() })
    }
}
