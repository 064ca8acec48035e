/*
 * Tests the Diagnóstico screen over three pinned items of one night: listing them with their size,
 * editing a note, removing a pin, and exporting the dossier zip. A @Before step seeds the rows and
 * clip files, reopens the app and opens the screen, so both tests start there. The export goes
 * through the create-document picker, answered with a cache file, and the zip is read back entry
 * by entry.
 */
package cytenex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cytenex.app.data.DossierExporter
import cytenex.app.db.ApneaEventEntity
import cytenex.app.db.EventEntity
import cytenex.app.db.NightEntity
import cytenex.app.db.PinnedEntity
import cytenex.app.db.TriageItemEntity
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 17 and 18: the specialist's list of pins ("Diagnóstico") and the dossier export. */
@RunWith(RobolectricTestRunner::class)
class SpecialistJobsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs after the rules have started the activity, so reopen is what makes the screen show the
     * seeded rows.
     */
    @Before fun openWithPins() {
        runBlocking { pinThree() }
        rule.reopen()
        rule.tap("Diagnóstico")
    }

    /** A night with an event, a pause and a triage item, each pinned (event newest); clips of 0.5 MB. */
    private suspend fun pinThree() {
        val n = db.nights().insert(NightEntity(inicio = 1, fim = 2, modeloAparelho = "x", versaoLimiares = 1))
        // 524,288 bytes is 0.5 MB. Only the event and the triage item get a clip; the pause has
        // none.
        fun clip(name: String) = File(app.filesDir, name).apply { writeBytes(ByteArray(524_288)) }.path
        val e = db.events().insert(EventEntity(nightId = n, tsInicio = 1_000, tsFim = 31_000, tipoId = "ronco", confianca = 1f,
            picoDb = 70f, mediaDb = 60f, clipPath = clip("e.ogg"), descricao = "Ronco forte", origem = "ACUSTICA"))
        val a = db.apnea().insert(ApneaEventEntity(nightId = n, tsInicio = 2_000, duracaoMs = 12_000, terminadoComOfego = true, confianca = 1f))
        val t = db.triage().insert(TriageItemEntity(nightId = n, ts = 3_000, clipPath = clip("t.ogg"), embedding = FloatArray(1024)))
        // criadoEm 0, 1 and 2 make the event the newest pin, so it is listed first and is index 0
        // below.
        listOf("TRIAGE" to t, "APNEA" to a, "EVENT" to e).forEachIndexed { i, (k, id) ->
            db.pinned().insert(PinnedEntity(alvoTipo = k, alvoId = id, criadoEm = i.toLong()))
        }
    }

    @Test fun pinsAreListedAnnotatedAndRemoved() {
        // Two 0.5 MB clips make 1.0 MB, and the pause adds nothing.
        rule.see("3 trecho(s) · 1.0 MB · imunes ao expurgo")
        rule.see("Ronco forte")
        rule.onAllNodesWithText("Editar anotação")[0].performClick()
        rule.onNode(hasSetTextAction()).performTextInput("acordou")
        rule.tap("Salvar anotação")
        rule.see("Anotação: acordou")
        // allOnce lists the newest pin first, so index 0 is the event's pin with its new note.
        assertEquals("EVENT/acordou", runBlocking { db.pinned().allOnce()[0].let { "${it.alvoTipo}/${it.nota}" } })
        rule.onAllNodesWithText("Remover das marcações")[0].performClick()
        // Removing the event's pin drops e.ogg's 0.5 MB from the total.
        rule.see("2 trecho(s) · 0.5 MB · imunes ao expurgo")
        assertEquals(listOf("APNEA", "TRIAGE"), runBlocking { db.pinned().allOnce().map { it.alvoTipo } })
    }

    @Test fun dossierIsAZipOfSummaryEventsAndClips() {
        rule.tap("Exportar dossiê (3 trechos)")
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val zip = File(app.cacheDir, "dossie.zip")
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        // ZipFile opens only once the central directory at the end of the file is written, so a
        // successful open marks the zip complete.
        await(what = "the zip") { runCatching { ZipFile(zip).close() }.isSuccess }
        ZipFile(zip).use { z ->
            fun text(name: String) = z.getInputStream(z.getEntry(name)).reader().readText()
            val md = text("resumo.md")
            assertTrue(md, md.contains(DossierExporter.AVISO_MEDICO) && md.contains("| Data/hora | Tipo | Duração |"))
            // 30s comes from tsFim - tsInicio = 31,000 - 1,000 ms, and the pause's 12,000 ms reads
            // as 12s.
            assertTrue(md, md.contains("| Ronco | 30s | Ronco forte | — | clipes/") && md.contains("| Pausa respiratória | 12s |"))
            // A header plus the one event.
            assertEquals(2, text("eventos.csv").lines().filter { it.isNotEmpty() }.size)
            // Both clips go under clipes/ at full size, 524,288 bytes each.
            assertEquals(2, z.entries().toList().count { it.name.matches(Regex("clipes/.+\\.ogg")) && it.size == 524_288L })
        }
    }
}
