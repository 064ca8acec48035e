package cytenex.core

import kotlin.math.sqrt

/** Envelope fixo de RMS do clipe — o "desenho" da forma do som, em poucos números. */
object Envelope {
    fun of(pcm: ShortArray, buckets: Int): FloatArray {
        if (pcm.isEmpty()) return FloatArray(buckets)
        val out = FloatArray(buckets)
        // Uses ceiling division: 1000 samples in 64 buckets gives a step of 16. Trailing buckets
        // starting past the end read nothing and stay 0.
        val step = (pcm.size + buckets - 1) / buckets
        for (b in 0 until buckets) {
            val start = b * step
            val end = minOf(start + step, pcm.size)
            var sum = 0.0
            for (i in start until end) {
                val v = pcm[i] / 32768.0
                sum += v * v
            }
            val n = (end - start).coerceAtLeast(1)
            out[b] = sqrt(sum / n).toFloat()
        }
        /* Normaliza para o clipe: a forma importa, não o volume absoluto. */
        val peak = out.max()
        if (peak > 0f) for (i in out.indices) out[i] = out[i] / peak
        return out
    }
}
