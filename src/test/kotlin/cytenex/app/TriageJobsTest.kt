/*
 * Compose UI tests of the triage screen over a seeded database. Each test inserts one night with
 * pending triage items whose embeddings are one-hot vectors, so equal indices form one group and
 * different indices form separate groups. It reopens MainActivity, then taps through the screen.
 * Afterwards it checks the events, user labels, resolved flags and pins written to the database.
 */
package cytenex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cytenex.app.db.NightEntity
import cytenex.app.db.TriageItemEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 15 and 16: Triage groups the pending sounds; a group is classified, dismissed or pinned. */
@RunWith(RobolectricTestRunner::class)
class TriageJobsTest {
    /**
     * Order 0 resets the database and codecs before order 1 launches MainActivity, so the activity
     * opens on this test's database.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Pending items, newest first, one per embedding (one-hot at each index); then the app is opened. */
    private fun seed(hot: List<Int>) = runBlocking {
        val night = db.nights().insert(NightEntity(inicio = 1, fim = 2, modeloAparelho = "x", versaoLimiares = 1))
        // Timestamps fall by index, so the first seeded item is the newest; the returned ids keep
        // the seed order.
        hot.mapIndexed { i, h -> db.triage().insert(TriageItemEntity(nightId = night, ts = 9_000L - i, embedding = FloatArray(1024).also { it[h] = 1f })) }
    }.also { rule.reopen() }
    private fun classifyFirst(choice: String) {
        rule.see("Classificar"); rule.onAllNodesWithText("Classificar")[0].performClick(); rule.tap(choice)
    }

    @Test fun groupsAreCappedClassifiedAndDismissed() {
        // Index 0 twice, then 1..40 once each: 42 items in 41 groups. With the 40-group cap, one
        // group stays off screen, yet the header counts all 42 items.
        val ids = seed(listOf(0, 0) + (1..40)) // 41 groups, the first of two alike items
        rule.tap("Triagem")
        rule.see("40 grupo(s), 42 item(ns)")
        rule.see("1 janela(s) não identificada(s) fora do limite de 40 grupos", true)
        rule.see(" — 2 ocorrência(s)", true)
        classifyFirst("É Ronco")
        // Classifying the two-item first group removes 2 items, and the group that had been over
        // the cap moves into view: 40 groups, 40 items.
        rule.see("40 grupo(s), 40 item(ns)")
        rule.onNodeWithText("Classificar como:").assertDoesNotExist() // the next group is not answered unseen
        classifyFirst("Desconhecido — essa categoria não importa mais")
        rule.see("39 grupo(s), 39 item(ns)")
        runBlocking {
            val events = db.events().byNightOnce(db.triage().byId(ids[0])!!.nightId)
            // One ronco event for each of the two items in the classified group, both from user
            // triage.
            assertEquals(listOf("ronco/TRIAGEM_USUARIO", "ronco/TRIAGEM_USUARIO"), events.map { "${it.tipoId}/${it.origem}" })
            // One label per classified group, carrying its founder's embedding: MARK ronco at
            // index 0, then DISCARD_ALWAYS with no type at index 1.
            assertEquals(listOf("MARK/ronco/0", "DISCARD_ALWAYS/null/1"),
                db.labels().allOnce().map { "${it.acao}/${it.tipoId}/${it.embedding.toList().indexOf(1f)}" })
            // The first three ids are resolved: the two items of group 0 and the index-1 item.
            assertEquals(ids.take(3), db.triage().allOnce().filter { it.resolvido }.map { it.id })
        }
    }

    @Test fun pinFromTriage() {
        val ids = seed(listOf(5, 5))
        rule.tap("Triagem")
        classifyFirst("Fixar com comentário")
        // The pin is written off the main thread, so the test polls for it.
        await(what = "the pin") { runBlocking { db.pinned().allOnce() }.isNotEmpty() }
        // The pin targets the group's first item, the newest one.
        assertEquals(listOf("TRIAGE" to ids[0]), runBlocking { db.pinned().allOnce().map { it.alvoTipo to it.alvoId } })
    }
}
