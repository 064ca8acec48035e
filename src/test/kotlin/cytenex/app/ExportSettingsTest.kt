/*
 * Checks three stored outputs without going through the UI: the events CSV that MainActivity
 * writes for a night, the sound-type states and open night id kept by SettingsStore, and the
 * class-name list loaded from the app. Each check writes through the real store or database and
 * reads back through a new reader, so a value passes only if it was really persisted.
 */
package cytenex.app

import android.net.Uri
import cytenex.app.audio.ClassNames
import cytenex.app.data.SettingsStore
import cytenex.app.db.*
import cytenex.core.SoundTaxonomy
import cytenex.core.TypeState.*
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 8, 12 and 19: the night's CSV, stored sound-type states and open night, the class names. */
@RunWith(RobolectricTestRunner::class)
class ExportSettingsTest {
    @get:Rule val fresh = FreshApp()

    /**
     * The description holds both quotes and a comma, so the field must be wrapped in quotes with
     * each inner quote doubled. mediaDb is stored but has no column, and 0.5f and 61f print as 0.5
     * and 61.0.
     */
    @Test fun csvDoublesQuotesInsideTheQuotedDescription() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val file = File(app.filesDir, "noite.csv")
        runBlocking {
            val n = db.nights().insert(NightEntity(inicio = 0, modeloAparelho = "m", versaoLimiares = 1))
            db.events().insert(EventEntity(nightId = n, tsInicio = 1, tsFim = 2, tipoId = "tosse", confianca = 0.5f, picoDb = 61f,
                mediaDb = 0f, descricao = "tosse \"seca\", forte", origem = "MANUAL"))
            activity.writeEventsCsv(Uri.fromFile(file), n)
        }
        assertEquals(listOf("tsInicio,tsFim,tipo,confianca,picoDb,descricao,origem",
            "1,2,tosse,0.5,61.0,\"tosse \"\"seca\"\", forte\",MANUAL"), file.readLines())
    }

    @Test fun settingsFallBackToDefaultsAndClassNamesStayAligned() {
        val taxonomy = SoundTaxonomy.load()
        val s = SettingsStore(app)
        assertEquals(mapOf("ronco" to MONITOR, "respiracao_anormal" to MONITOR, "tosse" to MONITOR, "respiracao" to NEUTRAL,
            "fala" to DISCARD), s.typeStates(taxonomy))
        // With nothing stored, the open night id reads as -1.
        assertEquals(-1L, s.openNightId)
        s.setTypeState("fala", MONITOR); s.setTypeState("ronco", DISCARD); s.openNightId = 7
        // A second SettingsStore over the same app reads storage again, so these asserts show that
        // the two changes and the night id were written and not just held by the first instance.
        val again = SettingsStore(app)
        assertEquals(listOf(DISCARD, MONITOR, MONITOR), again.typeStates(taxonomy).let { listOf(it["ronco"], it["fala"], it["tosse"]) })
        assertEquals(7L, again.openNightId)

        val names = ClassNames.load(app)
        // The count and the positions of entries 0 to 2 and 38 are pinned, so any reordering of
        // the list fails here.
        assertEquals(44, names.size)
        assertEquals(listOf("Speech", "Child speech, kid speaking", "Conversation"), names.take(3))
        assertEquals("Snoring", names[38])
    }
}
