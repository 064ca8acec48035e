/*
 * Robolectric UI tests for a seeded night's events: playback and a missing clip, reclassifying an
 * event, and pinning one with a note. Each test seeds a closed night, opens an event through
 * openEvent, then checks both the screen and the database rows the action wrote.
 */
package cytenex.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import androidx.test.espresso.Espresso.pressBack
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Jobs 9, 10 and 11: an event's detail and clip, correcting its type, marking it for the specialist. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class EventJobsTest {
    /**
     * order 0 makes this rule wrap the activity rule, so it is in effect before MainActivity
     * launches.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** (The app opened on Home -> "Ver detalhes" ->) "Abrir" on the [index]th event of the last night. */
    private fun openEvent(index: Int = 0, fromHome: Boolean = true) {
        // fromHome false is for callers already back on the night's event list after pressBack.
        if (fromHome) { rule.reopen(); rule.tap("Ver detalhes") }
        rule.see("Abrir", true, 10_000)
        // index picks among the Abrir buttons in on-screen order.
        rule.onAllNodesWithText("Abrir")[index].performClick()
        rule.see("A classificação está errada", true, 10_000)
    }

    @Test fun eventDetailAndPlayback() {
        val events = runBlocking { db.events().byNightOnce(seedClosedNight(0, events = 2)) }
        // Deleting the second clip makes the second event show the expired-audio message.
        File(events[1].clipPath!!).delete()
        // The shadow player gets a 30,000 ms duration for the first clip, so play and stop can
        // run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(events[0].clipPath), ShadowMediaPlayer.MediaInfo(30_000, 0))
        openEvent()
        rule.onNodeWithText(events[0].descricao).assertExists()
        rule.onNode(hasContentDescription("Forma de onda de 30 segundos, pico aos 4 segundos")).assertExists()
        rule.tap("Ouvir clipe do evento")
        rule.tap("Parar clipe do evento")
        rule.onNodeWithText("Ouvir clipe do evento").assertExists()
        pressBack()
        // pressBack leaves the event list on screen, so the second event is opened without going
        // through Home.
        openEvent(1, fromHome = false)
        rule.onNodeWithText("Áudio já expirado ou apagado").assertExists()
    }

    @Test fun correctClassification() {
        val event = runBlocking { db.events().byNightOnce(seedClosedNight(0, events = 1)).single() }
        openEvent()
        rule.tap("A classificação está errada")
        rule.tap("É Tosse")
        // The label is written after the tap finishes, so the test polls for it before reading the
        // rows.
        await(what = "the label") { runBlocking { db.labels().allOnce().isNotEmpty() } }
        runBlocking {
            val after = db.events().byId(event.id)!!
            assertEquals("tosse/MANUAL", "${after.tipoId}/${after.origem}")
            val label = db.labels().allOnce().single()
            assertEquals("tosse/MARK", "${label.tipoId}/${label.acao}")
            // A zero tolerance requires the label's embedding to equal the event's exactly.
            assertArrayEquals(event.embedding, label.embedding, 0f)
        }
    }

    @Test fun markForSpecialist() {
        val event = runBlocking { db.events().byNightOnce(seedClosedNight(0, events = 1)).single() }
        openEvent()
        rule.tap("Marcar para o especialista")
        rule.onNode(hasSetTextAction()).performTextInput("ronco com engasgo")
        rule.tap("Marcar")
        rule.see("Anotação: ronco com engasgo", true, 10_000)
        // single() throws unless exactly one pin exists.
        val pin = runBlocking { db.pinned().allOnce().single() }
        assertEquals("EVENT/${event.id}/ronco com engasgo", "${pin.alvoTipo}/${pin.alvoId}/${pin.nota}")
        pressBack()
        rule.see("fixado", true, 10_000)
        openEvent(fromHome = false)
        rule.tap("Desmarcar")
        rule.see("Marcar para o especialista", true, 10_000)
        // Unpinning removes the pin row entirely rather than clearing its note.
        assertEquals(0, runBlocking { db.pinned().allOnce().size })
    }
}
