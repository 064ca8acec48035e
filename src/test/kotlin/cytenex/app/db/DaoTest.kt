/*
 * Exercises the DAOs against the fresh database. Flow queries must emit again after each write,
 * and each write must change only its target rows. Nullable columns, booleans and float arrays
 * must read back unchanged, and the float blob layout is fixed. The changes helper runs one flow
 * collector per assertion and cancels it once a new value arrives.
 */
package cytenex.app.db

import cytenex.app.FreshApp
import cytenex.app.db
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 4, 7, 10, 11, 13, 15, 17: the hand-written DAOs the screens and the sweep read through. */
@RunWith(RobolectricTestRunner::class)
class DaoTest {
    @get:Rule val fresh = FreshApp()

    /** The flow's first emission, and its first different one after [write]. */
    private fun <T> changes(flow: Flow<T>, write: suspend () -> Unit): Pair<T, T> = runBlocking {
        // If no different value arrives within 10 s, the timeout throws and fails the test.
        withTimeout(10_000) {
            // An unlimited channel never suspends the collector, so no emission is lost while
            // write runs.
            val seen = Channel<T>(Channel.UNLIMITED)
            val job = launch { flow.collect { seen.send(it) } }
            val before = seen.receive()
            write()
            var after = seen.receive()
            // Emissions equal to the first one are skipped, so a repeat of the unchanged state
            // isn't taken as the write's effect.
            while (after == before) after = seen.receive()
            // Without the cancel, runBlocking would wait forever on the collecting child.
            job.cancel()
            before to after
        }
    }

    private suspend fun night() = db.nights().insert(NightEntity(inicio = 1, modeloAparelho = "m", versaoLimiares = 1))
    private suspend fun event(n: Long, origem: String, clip: String?) = db.events().insert(EventEntity(nightId = n, tsInicio = 0,
        tsFim = 1, tipoId = "ronco", confianca = 1f, picoDb = 0f, mediaDb = 0f, clipPath = clip, descricao = "", origem = origem))

    @Test fun flowsReEmitAfterWrites() {
        val n = runBlocking { night() }
        // The open night n is absent from the first emission and listed only after close sets fim
        // to 5.
        val (open, closed) = changes(db.nights().all().map { l -> l.map { it.id to it.fim } }) { db.nights().close(n, 5) }
        assertEquals(emptyList<Any>(), open)
        assertEquals(listOf(n to 5L), closed)

        val ids = runBlocking { (1..3).map { db.triage().insert(TriageItemEntity(nightId = n, ts = it.toLong(), embedding = FloatArray(1))) } }
        val (all, pending) = changes(db.triage().pending().map { l -> l.map { it.id } }) { db.triage().resolve(ids.take(2)) }
        // Pending items come newest first, and the ids were inserted with rising ts.
        assertEquals(ids.reversed(), all)
        assertEquals(listOf(ids[2]), pending)
        // resolve flags exactly the given ids and leaves the third pending.
        assertEquals(listOf(true, true, false), runBlocking { ids.map { db.triage().byId(it)!!.resolvido } })

        val labels = runBlocking { listOf("ronco", null).map { db.labels().insert(UserLabelEntity(embedding = FloatArray(1), tipoId = it, acao = "MARK", criadoEm = 1)) } }
        val (_, left) = changes(db.labels().all().map { l -> l.map { it.id to it.tipoId } }) { db.labels().delete(labels[0]) }
        // Only the deleted label goes; the one with a null type stays.
        assertEquals(listOf(labels[1] to null), left)
    }

    @Test fun nullsBooleansAndArraysSurvive() = runBlocking {
        val n = night()
        db.nights().byId(n)!!.let { assertNull(it.fim); assertNull(it.revisadaEm) }
        db.nights().markReviewed(n, 9)
        // markReviewed sets revisadaEm and leaves fim null.
        db.nights().byId(n)!!.let { assertNull(it.fim); assertEquals(9L, it.revisadaEm) }
        val g = db.gaps().insert(GapEntity(nightId = n, tsInicio = 2, motivo = "x"))
        assertNull(db.gaps().byNight(n).single().tsFim)
        db.gaps().close(g, 3)
        assertEquals(3L, db.gaps().byNight(n).single().tsFim)
        // A null top type survives the round trip.
        db.stats().insert(WindowStatEntity(n, 4, 50f, null, 0.5f))
        assertNull(db.stats().byNight(n).single().tipoTopoId)

        val emb = floatArrayOf(1.5f, -2f, 3.25f)
        val env = floatArrayOf(0f, 1f)
        val t = db.triage().insert(TriageItemEntity(nightId = n, ts = 5, embedding = emb, resolvido = true, envelope = env))
        // The boolean and both float arrays read back exactly, with a delta of 0.
        db.triage().byId(t)!!.let { assertTrue(it.resolvido); assertArrayEquals(emb, it.embedding, 0f); assertArrayEquals(env, it.envelope, 0f) }
        val e = db.events().insert(EventEntity(nightId = n, tsInicio = 0, tsFim = 1, tipoId = "tosse", confianca = 0.7f,
            picoDb = 61f, mediaDb = 40f, descricao = "d", origem = "ACUSTICA", envelope = env, embedding = emb))
        db.events().byId(e)!!.let { assertNull(it.clipPath); assertArrayEquals(emb, it.embedding, 0f); assertArrayEquals(env, it.envelope, 0f) }
        // Fixes the exact bytes of a one-float blob, so stored arrays keep the same layout.
        assertArrayEquals(byteArrayOf(0, 0, -64, 63), Converters().floatsToBlob(floatArrayOf(1.5f)))
    }

    @Test fun selectionsTouchOnlyTheirRows() = runBlocking {
        val n = night()
        val acoustic = event(n, "ACUSTICA", "a.ogg")
        // The null-clip event and the CONTEXTO_APNEIA event both stay out of withClips.
        event(n, "ACUSTICA", null); event(n, "CONTEXTO_APNEIA", "c.ogg")
        val manual = event(n, "ACUSTICA", "m.ogg")
        db.events().reclassify(manual, "tosse", "nova")
        // After reclassify sets origem to MANUAL, the m.ogg event also drops out of withClips.
        assertEquals(listOf(acoustic), db.events().withClips().map { it.id })
        assertEquals("tosse/nova/MANUAL/m.ogg", db.events().byId(manual)!!.run { "$tipoId/$descricao/$origem/$clipPath" })

        val pins = listOf("EVENT" to 1L, "EVENT" to 1L, "EVENT" to 2L, "TRIAGE" to 1L)
            .map { (t, id) -> db.pinned().insert(PinnedEntity(alvoTipo = t, alvoId = id, criadoEm = id)) }
        // isPinned counts rows, so the duplicate pin of EVENT 1 gives 2.
        assertEquals(2, db.pinned().isPinned("EVENT", 1))
        db.pinned().setNote(pins[3], "nota")
        // unpin removes every row for that target, duplicates included.
        db.pinned().unpin("EVENT", 1)
        assertEquals(0, db.pinned().isPinned("EVENT", 1))
        // The pins without a note read back an empty note, so the string ends in a slash.
        assertEquals(setOf("EVENT/2/", "TRIAGE/1/nota"), db.pinned().allOnce().map { "${it.alvoTipo}/${it.alvoId}/${it.nota}" }.toSet())
    }
}
