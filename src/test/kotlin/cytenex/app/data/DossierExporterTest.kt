/*
 * Builds a small database of nights, events, a breathing pause and pins, exports the dossier ZIP
 * into memory, and reads every entry back. The Markdown summary must carry the medical notice and
 * one table row per pin whose target exists. Each pin gets its own copy of an existing clip, and a
 * missing clip file shows a dash. The CSV must list the events of pinned nights only.
 */
package cytenex.app.data

import cytenex.app.*
import cytenex.app.db.*
import cytenex.core.SoundTaxonomy
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 18: the specialist's dossier ZIP. */
@RunWith(RobolectricTestRunner::class)
class DossierExporterTest {
    @get:Rule val fresh = FreshApp()

    @Test fun zipHoldsSummaryEventsOfPinnedNightsAndExistingClips() = runBlocking {
        // Three open nights; only n1 and n2 end up with pinned items.
        val (n1, n2, n3) = List(3) { db.nights().insert(NightEntity(inicio = 0, modeloAparelho = "m", versaoLimiares = 1)) }
        val clip = File(app.filesDir, "evt.ogg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Every event lasts 4000 ms, which the summary shows as 4s.
        suspend fun event(n: Long, ts: Long, clip: String?, desc: String) = db.events().insert(EventEntity(nightId = n, tsInicio = ts,
            tsFim = ts + 4000, tipoId = "ronco", confianca = 1f, picoDb = 0f, mediaDb = 0f, clipPath = clip, descricao = desc, origem = "ACUSTICA"))
        val withClip = event(n1, 1_000_000, clip.path, "com clipe")
        val lostClip = event(n2, 2_000_000, File(app.filesDir, "gone.ogg").path, "sem clipe")
        event(n1, 3_000_000, null, "mesma noite")
        event(n3, 4_000_000, null, "outra noite")
        // 12,500 ms is shown as 12s in the summary.
        val apnea = db.apnea().insert(ApneaEventEntity(nightId = n2, tsInicio = 5_000_000, duracaoMs = 12_500, terminadoComOfego = true, confianca = 1f))
        // Five pins, created in order 0..4: the first event is pinned twice, and TRIAGE 99 points
        // to no row.
        listOf(Triple("EVENT", withClip, "ver isso"), Triple("EVENT", lostClip, ""), Triple("TRIAGE", 99L, "sumiu"), Triple("APNEA", apnea, ""), Triple("EVENT", withClip, "de novo"))
            .forEachIndexed { i, (t, id, nota) -> db.pinned().insert(PinnedEntity(alvoTipo = t, alvoId = id, nota = nota, criadoEm = i.toLong())) }

        val out = ByteArrayOutputStream()
        DossierExporter.export(db, SoundTaxonomy.load(), out, "Pixel")
        // Reads every entry into a name-to-bytes map; the sequence ends when nextEntry returns
        // null.
        val zip = ZipInputStream(out.toByteArray().inputStream()).use { z -> generateSequence { z.nextEntry }.associate { it.name to z.readBytes() } }

        val md = zip.getValue("resumo.md").decodeToString()
        assertTrue(md.contains(DossierExporter.AVISO_MEDICO))
        // Keeps table body rows and skips the header that starts with "| Data/hora".
        val rows = md.lines().filter { it.startsWith("| ") && !it.startsWith("| Data/hora") }
        // the clip pinned twice is in the ZIP under each pin
        val (clipName, again) = zip.keys.filter { it.startsWith("clipes/") }.sorted()
        assertArrayEquals(byteArrayOf(1, 2, 3), zip.getValue(again))
        // Five pins give four rows, because the TRIAGE pin to id 99 has nothing to show.
        assertEquals(4, rows.size)
        assertTrue(rows[0], rows[0].endsWith("| Ronco | 4s | com clipe | ver isso | $clipName |"))
        // The clip path points to a missing file, so the clip column shows a dash; an empty note
        // does too.
        assertTrue(rows[1], rows[1].endsWith("| Ronco | 4s | sem clipe | — | — |"))
        assertTrue(rows[2], rows[2].endsWith("| Pausa respiratória | 12s | Pausa de 12 s, terminada com ofego | — | — |"))
        assertTrue(rows[3], rows[3].endsWith("| de novo | $again |"))
        val csv = zip.getValue("eventos.csv").decodeToString().trim().lines()
        // Splitting on quotes and taking index 1 reads each line's first quoted field. The events
        // come from nights n1 and n2 only, in time order; n3 has no pin.
        assertEquals(listOf("com clipe", "mesma noite", "sem clipe"), csv.drop(1).map { it.split('"')[1] })
    }
}
