/*
 * Pure unit tests of the core rules, with no Android. Each test feeds small hand-computed inputs
 * and checks exact outputs: triage grouping and its cap, the moving noise floor and RMS level,
 * ring reads, envelope buckets, the event sentence, personal label matching, retention limits and
 * the shipped taxonomy.
 */
package cytenex.core

import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.*
import org.junit.Test

/** Rules under jobs 1, 7, 9, 15, 20, 21: floor, ring, envelope, sentence, matching, grouping, retention, taxonomy. */
class CoreRulesTest {
    /**
     * A unit vector at d degrees, so the cosine between two of them is the cosine of their angle
     * difference.
     */
    private fun deg(d: Double) = floatArrayOf(cos(Math.toRadians(d)).toFloat(), sin(Math.toRadians(d)).toFloat())

    @Test fun triageGroupsAgainstFoundersAndCaps() {
        val th = Thresholds()
        // 20° is within 0.9 of the founder at 0°; 40° is not (though near 20°) and founds group 1;
        // 30° joins 40°'s group; 90° is new; 20° again matches both founders, the earliest wins.
        assertEquals(listOf(0, 0, 1, 1, 2, 0), TriageGrouper.group(listOf(0.0, 20.0, 40.0, 30.0, 90.0, 20.0).map(::deg), th))
        val c = TriageGrouper.capGroups(listOf(0, 1, 0, 2, 1, 3), th.copy(triageGroupCap = 2))
        // With a cap of 2, groups 0 and 1 are kept (indices 0, 1, 2, 4), and indices 3 and 5 of
        // groups 2 and 3 are dropped.
        assertEquals(listOf(0, 1, 2, 4), c.keptIndices); assertEquals(2, c.droppedCount)
        assertEquals(0, TriageGrouper.capGroups(listOf(0, 1, 2), th.copy(triageGroupCap = 3)).droppedCount)
    }

    @Test fun noiseFloorIsTenthPercentileOfMovingWindow() {
        val f = NoiseFloor(20)
        // An empty window reports the -120 floor.
        assertEquals(-120f, f.floorDb())
        (19 downTo 0).forEach { f.add(it.toFloat()) }
        // Twenty values 0..19 give 2 as the 10th percentile.
        assertEquals(2f, f.floorDb())
        (100 until 120).forEach { f.add(it.toFloat()) }
        // The twenty new values push out every old one, so the floor is 102.
        assertEquals(102f, f.floorDb())
        assertEquals(-120f, NoiseFloor.rmsDbfs(ShortArray(100)))
        // 16384 is half of full scale, and 20·log10(0.5) ≈ -6.02 dB.
        assertEquals(-6.02f, NoiseFloor.rmsDbfs(ShortArray(100) { 16384 }), 0.01f)
    }

    @Test fun ringKeepsLastSamplesAndReadsSilenceOutside() {
        val r = PcmRingBuffer(4)
        assertArrayEquals(ShortArray(2), r.read(2, 2))
        r.write(shortArrayOf(1, 2, 3)); r.write(shortArrayOf(4, 5, 6))
        // Capacity 4 keeps only 3..6 of the six written samples. The first read argument is how
        // far back from the newest sample the read starts.
        assertArrayEquals(shortArrayOf(3, 4, 5, 6), r.read(4, 4))
        // Starting 6 back, the first two positions were overwritten and read as 0.
        assertArrayEquals(shortArrayOf(0, 0, 3, 4), r.read(6, 4))
        // Starting 2 back, the positions past the newest sample read as 0.
        assertArrayEquals(shortArrayOf(5, 6, 0, 0), r.read(2, 4))
    }

    @Test fun envelopeIsNormalisedShape() {
        // 7 samples in 4 buckets: steps of 2, the last bucket holds one sample.
        assertArrayEquals(floatArrayOf(0.25f, 0.25f, 0.25f, 1f), Envelope.of(ShortArray(7) { if (it < 6) 100 else 400 }, 4), 1e-6f)
        // Buckets beyond the data stay 0, and empty input gives all zeros.
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 0f, 0f), Envelope.of(ShortArray(3) { 50 }, 5), 1e-6f)
        assertArrayEquals(FloatArray(3), Envelope.of(ShortArray(0), 3), 0f)
    }

    @Test fun eventSentence() {
        assertEquals("07:05 — Ronco alto (87%), 12 s contínuos, pico 60 dB.",
            EventDescriber.describe(7, 5, "Ronco", 0.874f, 12, 60f, 60f, null))
        assertEquals("23:40 — Tosse (50%), 3 s contínuos, pico 60 dB. Precedido de pausa respiratória de 0 s.",
            EventDescriber.describe(23, 40, "Tosse", 0.5f, 3, 59.6f, 60f, 0))
    }

    @Test fun personalMatchBestAtOrAboveThreshold() {
        val a = UserLabel(floatArrayOf(1f, 0f), "ronco", LabelAction.MARK)
        val b = UserLabel(floatArrayOf(0f, 1f), null, LabelAction.DISCARD_ALWAYS)
        val m = PersonalMatcher(listOf(a, b), Thresholds(personalMatch = 0.6f))
        // Against (3,4), label a scores 3/5 = 0.6 and label b scores 4/5 = 0.8.
        assertSame(b, m.match(floatArrayOf(3f, 4f)))   // 0.6 vs 0.8
        assertSame(a, m.match(floatArrayOf(4f, 3f)))   // 0.8 vs 0.6
        // The threshold is inclusive.
        assertSame(a, PersonalMatcher(listOf(a), Thresholds(personalMatch = 0.6f)).match(floatArrayOf(3f, 4f))) // exactly 0.6
        // A zero vector has cosine 0 with every label, so nothing matches.
        assertNull(m.match(floatArrayOf(0f, 0f)))
        assertNull(PersonalMatcher(listOf(a), Thresholds()).match(floatArrayOf(1f, 1f))) // 0.707 < 0.85
        assertEquals(0f, PersonalMatcher.cosine(floatArrayOf(0f, 0f), floatArrayOf(1f, 0f)))
    }

    @Test fun retention() {
        val th = Thresholds() // clips 14 days, stats 365
        assertTrue(RetentionPolicy.shouldKeepClip(pinned = true, nightClosed = true, ageDays = 400, thresholds = th))
        // Clip age 14 days is kept and 15 is dropped; a closed night drops an unpinned clip at any
        // age.
        assertTrue(RetentionPolicy.shouldKeepClip(false, false, 14, th))
        assertFalse(RetentionPolicy.shouldKeepClip(false, false, 15, th))
        assertFalse(RetentionPolicy.shouldKeepClip(false, true, 0, th))
        assertTrue(RetentionPolicy.shouldKeepStats(365, th))
        assertFalse(RetentionPolicy.shouldKeepStats(366, th))
    }

    @Test fun shippedTaxonomy() {
        val t = SoundTaxonomy.load()
        assertEquals(listOf("ronco", "respiracao_anormal", "tosse", "respiracao", "fala"), t.types.map { it.id })
        assertEquals(TypeState.DISCARD, t.type("fala").defaultState)
        assertEquals("respiracao_anormal", t.typeOfClass(41)?.id)
        assertNull(t.typeOfClass(37))
        val s = FloatArray(521).also { it[42] = 0.2f; it[43] = 0.7f; it[38] = -1f }
        // tosse takes the larger of its class scores 0.2 and 0.7.
        assertEquals(0.7f, t.scoreOf(t.type("tosse"), s))
        // The -1 score of class 38 yields 0 for ronco.
        assertEquals(0f, t.scoreOf(t.type("ronco"), s))
        // An unknown type id throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { t.type("nada") }
    }
}
