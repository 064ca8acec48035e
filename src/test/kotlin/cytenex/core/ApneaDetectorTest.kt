/*
 * Feeds ApneaDetector runs of identical frames against a -60 dB floor, with breath classes 36 and
 * 38 and gasp classes 39 and 41. A pause is reported only when at least 6 breath frames lie in the
 * last 60 frames and at least 10 quiet frames follow. The pause ends on a gasp or on three breath
 * frames in a row. Each report gives duration, frames since the pause began, whether a gasp ended
 * it, and a confidence.
 */
package cytenex.core

import org.junit.Assert.*
import org.junit.Test

/** Job 1 (breathing pauses): a pause after breathing, ended by a gasp or by breathing again. */
class ApneaDetectorTest {
    // 1 minute of context: the last 60 frames must hold at least 6 breath frames.
    private val th = Thresholds(apneaContextMinutes = 1)
    /**
     * A breath frame at -50 dB, a quiet frame at -70 dB with no class, a gasp frame, and a loud
     * class-0 frame used as noise.
     */
    private val breath = fr(-50f, 36 to 0.5f)
    private val quiet = fr(-70f)
    private val gasp = fr(-45f, 39 to 0.5f)
    private val noise = fr(-40f, 0 to 0.9f)

    private fun n(k: Int, f: FrameResult) = List(k) { f }
    /**
     * Keeps only the frames that return a report, in feed order.
     */
    private fun ApneaDetector.feed(vararg parts: List<FrameResult>) = parts.flatMap { it }.mapNotNull { onFrame(it, -60f) }
    private fun det() = ApneaDetector(setOf(36, 38), setOf(39, 41), th)

    @Test fun pauseNeedsBreathingContextAndLength() {
        // Five breath frames are one short of the six needed for context.
        assertEquals(0, det().feed(n(5, breath), n(20, quiet), n(3, breath)).size)
        // Breaths older than the 60-frame context don't count.
        assertEquals(0, det().feed(n(6, breath), n(54, noise), n(20, quiet), n(3, breath)).size)
        val d = det()
        // 9 quiet frames are too short and leave nothing; 10 are enough.
        assertEquals(0, d.feed(n(6, breath), n(9, quiet), n(3, breath)).size)
        d.feed(n(10, quiet), n(3, breath)).single().run {
            // 13 counts the 10 quiet frames plus the 3 breath frames that ended the pause.
            assertEquals(10, durationFrames); assertEquals(13, framesSincePauseStart)
            assertFalse(endedWithGasp); assertEquals(0.5f, confidence, 1e-6f)
        }
    }

    @Test fun howAPauseEnds() {
        det().feed(n(6, breath), n(16, quiet), listOf(gasp)).single().run {
            // 16 quiet frames, plus the gasp frame, gives 17 since the start.
            assertEquals(16, durationFrames); assertEquals(17, framesSincePauseStart)
            assertTrue(endedWithGasp); assertEquals(1f, confidence, 1e-6f)
        }
        // Breaths just before the gasp are not part of the pause.
        assertEquals(12, det().feed(n(6, breath), n(12, quiet), n(2, breath), listOf(gasp)).single().durationFrames)
        // Two breaths then quiet don't end it; three in a row do, and are not counted.
        det().feed(n(6, breath), n(14, quiet), n(2, breath), n(1, quiet), n(3, breath)).single().run {
            // 17 is 14 quiet, 2 breaths and 1 quiet; the final three breaths end the pause and are
            // not counted.
            assertEquals(17, durationFrames); assertEquals(0.7f, confidence, 1e-6f)
        }
        // Noise or speech inside the pause cancels it.
        assertEquals(0, det().feed(n(6, breath), n(12, quiet), listOf(noise), n(3, breath)).size)
    }
}
