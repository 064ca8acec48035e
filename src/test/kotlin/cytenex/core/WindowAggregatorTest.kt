/*
 * Checks WindowAggregator's decision for a closed window against the shipped taxonomy, its default
 * type states and default thresholds. The frames added since the last close are judged together.
 * Type evidence at or above the threshold saves, stronger discard evidence drops, and real sound
 * without evidence goes to triage. Personal labels, matched on the mean embedding, take over only
 * when the window holds real sound. close also resets the window.
 */
package cytenex.core

import cytenex.core.WindowAction.*
import org.junit.Assert.*
import org.junit.Test

/** One frame: rms [db], class scores, embedding (1024). */
internal fun fr(db: Float, vararg s: Pair<Int, Float>, emb: FloatArray = FloatArray(1024)) =
    FrameResult(FloatArray(521).also { a -> s.forEach { a[it.first] = it.second } }, emb, db)

/**
 * A 1024-float one-hot embedding, used to hit or miss a personal label.
 */
internal fun oneHot(i: Int) = FloatArray(1024).also { it[i] = 1f }

/** Jobs 1, 12, 20: how a closed window is kept, triaged or dropped. Floor -60 dB, so real sound is >= -54 dB. */
class WindowAggregatorTest {
    private val tax = SoundTaxonomy.load()
    private val defaults = tax.types.associate { it.id to it.defaultState }

    /**
     * Labels are matched with default thresholds, so the cosine threshold is 0.85.
     */
    private fun agg(vararg labels: UserLabel, states: Map<String, TypeState> = defaults) =
        WindowAggregator(tax, Thresholds(), states, PersonalMatcher(labels.toList(), Thresholds()))

    /**
     * Adds every frame, then closes with a -60 dB floor.
     */
    private fun WindowAggregator.shut(vararg f: FrameResult): WindowDecision { f.forEach(::add); return close(-60f) }

    @Test fun evidenceDecidesSaveTriageOrDiscard() {
        val a = agg()
        // Monitor evidence at the threshold saves, even in silence; evidence is the best frame.
        a.shut(fr(-70f, 38 to 0.30f)).run { assertEquals(SAVE, action); assertEquals("ronco", topTypeId); assertEquals(0.30f, confidence) }
        a.shut(fr(-50f, 42 to 0.35f), fr(-40f, 43 to 0.8f), fr(-60f, 42 to 0.1f)).run {
            assertEquals(SAVE, action); assertEquals("tosse", topTypeId); assertEquals(0.8f, confidence)
            // Frames at -50 and -40 reach -54 and count as two active seconds; -60 does not. The
            // mean of -50, -40 and -60 is -50.
            assertEquals(2, activeSeconds); assertEquals(-40f, peakDb); assertEquals(-50f, meanDb, 1e-4f)
            assertEquals(DecisionSource.AUTO, source)
        }
        // A tie with discard evidence saves; stronger discard evidence drops it.
        assertEquals(SAVE, a.shut(fr(-50f, 38 to 0.6f, 0 to 0.6f)).action)
        a.shut(fr(-50f, 38 to 0.6f, 2 to 0.61f)).run { assertEquals(DISCARD, action); assertEquals(0.61f, confidence); assertNull(topTypeId) }
        // Real sound (peak >= floor + 6, inclusive) without enough evidence goes to triage.
        a.shut(fr(-54f, 38 to 0.29f)).run { assertEquals(TRIAGE, action); assertNull(topTypeId) }
        assertEquals(TRIAGE, a.shut(fr(-50f, 36 to 0.9f)).action) // neutral type never saves
        assertEquals(DISCARD, a.shut(fr(-54.1f, 38 to 0.29f)).action) // silence
        assertEquals(DISCARD, a.shut(fr(-40f, 0 to 0.5f)).action)     // speech at the discard threshold
        // The user's type states rule, not the defaults.
        assertEquals(TRIAGE, agg(states = defaults + ("ronco" to TypeState.NEUTRAL)).shut(fr(-50f, 38 to 0.9f)).action)
        // After close the window is empty again.
        a.add(fr(-40f, 38 to 0.9f)); a.close(-60f)
        // close cleared the frames it judged.
        assertEquals(0, a.frameCount)
        // An empty window discards, with a -120 peak and no active seconds.
        a.close(-60f).run { assertEquals(DISCARD, action); assertEquals(-120f, peakDb); assertEquals(0, activeSeconds) }
    }

    @Test fun personalLabelsDecideOnlyOnRealSound() {
        val a = agg(UserLabel(oneHot(5), "tosse", LabelAction.MARK), UserLabel(oneHot(9), null, LabelAction.DISCARD_ALWAYS))
        // The mean embedding is matched: (0.5, 0.5) alone doesn't match label 5, the mean (0.75, 0.25) does.
        val e1 = FloatArray(1024).also { it[5] = 0.5f; it[6] = 0.5f }
        val e2 = FloatArray(1024).also { it[5] = 1f }
        // The mean of e1 and e2 is (0.75, 0.25), whose cosine with label 5 is 0.75/√0.625 ≈ 0.95;
        // e1 alone reaches only ≈ 0.71.
        a.shut(fr(-50f, 42 to 0.3f, emb = e1), fr(-70f, emb = e2)).run {
            assertEquals(SAVE, action); assertEquals("tosse", topTypeId); assertEquals(1f, confidence)
            // Only the -50 frame is real sound, hence 1 active second.
            assertEquals(DecisionSource.PERSONAL, source); assertEquals(1, activeSeconds)
            assertEquals(0.75f, meanEmbedding[5], 1e-6f); assertEquals(0.25f, meanEmbedding[6], 1e-6f)
        }
        a.shut(fr(-54f, 38 to 0.9f, emb = oneHot(9))).run { assertEquals(DISCARD, action); assertEquals(DecisionSource.PERSONAL, source) }
        // Below real sound the labels are ignored and the evidence rules apply.
        a.shut(fr(-55f, 38 to 0.9f, emb = oneHot(9))).run { assertEquals(SAVE, action); assertEquals(DecisionSource.AUTO, source) }
        // No class evidence and no real sound, so the window is discarded.
        a.shut(fr(-55f, emb = oneHot(5))).run { assertEquals(DISCARD, action); assertEquals(DecisionSource.AUTO, source) }
    }
}
