/*
 * Tests the Sounds screen: its switches write sound-type states into SettingsStore and those
 * states rule the next recording, learned labels are listed and removed one at a time, and
 * calibration mode writes per-frame scores and window clips. Switches are found by content
 * description and clicked after a scroll. Recordings go through the shared record step after
 * pressBack returns to Home.
 */
package cytenex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import cytenex.app.data.SettingsStore
import cytenex.app.db.UserLabelEntity
import cytenex.core.SoundTaxonomy
import cytenex.core.TypeState.DISCARD
import cytenex.core.TypeState.MONITOR
import cytenex.core.TypeState.NEUTRAL
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 12, 13 and 14: the Sounds screen (type switches, learned sounds, calibration mode). */
@RunWith(RobolectricTestRunner::class)
class SoundsJobsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val taxonomy = SoundTaxonomy.load()
    /**
     * click scrolls first, because switches lower in the list can be off screen.
     */
    private fun switch(name: String) = rule.onNodeWithContentDescription(name).click()

    @Test fun typeSwitchesAreStoredAndRuleTheNextNight() {
        rule.tap("Sons dessa semana")
        // From the defaults, respiracao goes from NEUTRAL to MONITOR, tosse from MONITOR to
        // NEUTRAL, and ronco from MONITOR to DISCARD.
        switch("monitorar Respiração"); switch("monitorar Tosse"); switch("descartar Ronco")
        assertEquals(mapOf("ronco" to DISCARD, "respiracao_anormal" to MONITOR, "tosse" to NEUTRAL,
            "respiracao" to MONITOR, "fala" to DISCARD), SettingsStore(app).typeStates(taxonomy))
        rule.tap("Restaurar padrões")
        // Restaurar padrões must give back each type's defaultState, the same map a store with
        // nothing saved reports.
        assertEquals(taxonomy.types.associate { it.id to it.defaultState }, SettingsStore(app).typeStates(taxonomy))
        switch("descartar Ronco")
        pressBack()
        val night = rule.record(List(31) { tone(590.0) }) // snoring, now discarded
        // 31 snoring frames make one full window, which leaves no event because ronco is
        // discarded.
        assertEquals(0, runBlocking { db.events().byNightOnce(night).size })
    }

    @Test fun learnedSoundsAreListedAndUndone() {
        fun label(tipo: String?, acao: String) = UserLabelEntity(embedding = FloatArray(1024) { 1f }, tipoId = tipo, acao = acao, criadoEm = 1)
        val kept = runBlocking { db.labels().insert(label("ronco", "MARK")).also { db.labels().insert(label(null, "DISCARD_ALWAYS")) } }
        rule.reopen()
        rule.tap("Sons dessa semana")
        rule.see("Sons aprendidos (2)")
        rule.see("É Ronco"); rule.see("Descartar sempre")
        // Index 1 is the second label listed, the DISCARD_ALWAYS one, so the MARK label with id
        // kept is what remains.
        rule.onAllNodesWithText("Desfazer")[1].performClick()
        rule.see("Sons aprendidos (1)")
        assertEquals(listOf(kept), runBlocking { db.labels().allOnce().map { it.id } })
    }

    @Test fun calibrationModeKeepsEveryFrameAndDiscardedWindow() {
        rule.tap("Sons dessa semana")
        switch("Modo calibração: gravar noite inteira com CSV de scores")
        pressBack()
        val night = rule.record(List(31) { silence() })
        val frames = File(app.filesDir, "debug/night_$night.csv").readLines()
        val stats = runBlocking { db.stats().byNight(night).size }
        // One CSV line per frame. The bounds accept from 5 lines per stat up to 5 more, and never
        // fewer than 31; for example, 6 stats accept 31 to 35 lines.
        assertTrue("${frames.size} lines, $stats stats", frames.size in 31..stats * 5 + 5 && frames.size >= stats * 5)
        // The night's debug folder must hold at least one non-empty window clip named
        // win_<number>.ogg.
        assertTrue(File(app.filesDir, "debug/$night").listFiles()!!.any { it.name.matches(Regex("win_\\d+\\.ogg")) && it.length() > 0 })
    }
}
