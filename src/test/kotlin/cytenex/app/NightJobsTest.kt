/*
 * Exercises the Night screen over nights seeded in the database: the detail of the last and of an
 * earlier night, closing a night with its clip cleanup, and exporting the night's CSV through the
 * document picker. Each test writes its rows, calls reopen so Home shows them, then opens the
 * night by button text. The system picker is answered by hand with a file Uri in the cache
 * directory.
 */
package cytenex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cytenex.app.db.PinnedEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import androidx.test.espresso.Espresso.pressBack
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 6, 7 and 8: the Night screen, closing a night, exporting its CSV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class NightJobsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Builds the expected title from the stored start and end. Because of fim!!, it only works for
     * a closed night.
     */
    private fun title(id: Long) = runBlocking { db.nights().byId(id)!! }.let { "Noite de ${hm(it.inicio)} às ${hm(it.fim!!)}" }

    /**
     * Waits up to 10 s for a node containing the text, then clicks the node matched by substring.
     */
    private fun open(button: String) {
        rule.see(button, true, 10_000)
        rule.onNodeWithText(button, substring = true).performClick()
    }

    @Test fun nightDetail() {
        val earlier = seedClosedNight(1, events = 1)
        // The last night has 2 events, 3 pauses and 1 gap. The screen must warn of the gap, give
        // the pause count with its rate per hour, and show one Abrir per event.
        val last = seedClosedNight(0, events = 2, pauses = 3, gaps = 1)
        rule.reopen()
        open("Ver detalhes")
        rule.see(title(last), true, 10_000)
        rule.onNodeWithText("⚠ 1 buraco(s) na gravação — a noite não foi contínua").assertExists()
        rule.onNodeWithText("Pausas respiratórias: 3 (0.4 por hora), 1 com ofego").assertExists()
        // The timeline names 5 measurements for the seeded night; closeNightCleansClips asserts
        // the same 5 stats rows.
        rule.onNode(hasContentDescription("Linha do tempo: 5 medições, 2 eventos, 3 pausas respiratórias", substring = true)).assertExists()
        assertEquals(2, rule.onAllNodes(hasText("Abrir")).fetchSemanticsNodes().size)
        pressBack()
        runBlocking { // going back leaves the night as it was
            assertNull(db.nights().byId(last)!!.revisadaEm)
            assertTrue(db.events().byNightOnce(last).all { File(it.clipPath!!).exists() })
        }
        // The earlier night is opened from its history row, matched by the text after the date:
        // one event and no pauses.
        open(" · 1 eventos · 0.0 pausas/h")
        rule.see(title(earlier), true, 10_000)
        assertEquals(1, rule.onAllNodes(hasText("Abrir")).fetchSemanticsNodes().size)
    }

    @Test fun closeNightCleansClips() {
        val id = seedClosedNight(0, events = 3)
        val events = runBlocking { db.events().byNightOnce(id) }
        // Pinning the first event keeps its clip, so the close dialog counts only 2 of the 3
        // clips.
        runBlocking { db.pinned().insert(PinnedEntity(0, "EVENT", events[0].id, "ouvir", 1)) }
        rule.reopen()
        open("Ver detalhes")
        open("Fechar noite e limpar clipes")
        rule.onNodeWithText("Apagar 2 clipes", substring = true).assertExists()
        rule.onNodeWithText("Fechar").performClick()
        // The sweep finishes after the dialog closes. The wait watches the last event's clip, then
        // the asserts check all three.
        await(what = "the sweep") { runBlocking { db.events().byId(events[2].id)!!.clipPath == null } }
        runBlocking {
            assertTrue(db.nights().byId(id)!!.revisadaEm != null)
            val after = db.events().byNightOnce(id)
            assertEquals(events[0].clipPath, after[0].clipPath)
            assertTrue(File(events[0].clipPath!!).exists())
            // Events 1 and 2 lose both the stored path and the file, while the night's 5 stats
            // rows stay.
            for (i in 1..2) { assertNull(after[i].clipPath); assertFalse(File(events[i].clipPath!!).exists()) }
            assertEquals(5, db.stats().byNight(id).size)
        }
        // After closing, Home shows again, seen by its Última noite card.
        rule.see("Última noite", true, 10_000)
    }

    @Test fun exportCsv() {
        val id = seedClosedNight(0, events = 2)
        rule.reopen()
        open("Ver detalhes")
        open("Exportar CSV")
        val activity = shadowOf(rule.activity)
        // Export asks the system to create a document. The test answers with a file Uri, as the
        // picker would.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val csv = File(app.cacheDir, "noite.csv")
        rule.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv))) }
        // Waits for a header plus one line per seeded event, 3 in all, because the file can exist
        // before it is complete.
        await(what = "the CSV") { csv.exists() && csv.readLines().size == 3 }
        val lines = csv.readLines()
        assertEquals("tsInicio,tsFim,tipo,confianca,picoDb,descricao,origem", lines[0])
        val events = runBlocking { db.events().byNightOnce(id) }
        // The seeded events are ronco, with confidence 0.8 and peak 65 dB, from ACUSTICA. The
        // description is quoted even when it holds no comma.
        assertEquals(events.map { "${it.tsInicio},${it.tsFim},ronco,0.8,65.0,\"${it.descricao}\",ACUSTICA" }, lines.drop(1))
    }
}
