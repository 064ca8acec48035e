package cytenex.core

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Rastreia a quietude de fundo numa janela móvel: 10º percentil do RMS recente aproxima o ruído do
 * quarto sem ser puxado por picos curtos (um pigarro não eleva o chão).
 */
class NoiseFloor(private val windowSize: Int) {
    private val samples = ArrayDeque<Float>()
    fun add(db: Float) { samples.addLast(db); while (samples.size > windowSize) samples.removeFirst() }
    fun floorDb(): Float {
        // Returns the same -120 sentinel that rmsDbfs uses for silence.
        if (samples.isEmpty()) return -120f
        val sorted = samples.sorted()
        // Integer index: 25 samples gives index 2. Below 10 samples the index is 0, the minimum.
        return sorted[(sorted.size * 10) / 100]
    }

    companion object {
        /** RMS de um PCM em dBFS (escala relativa, 0 = fundo de escala). */
        fun rmsDbfs(pcm: ShortArray): Float {
            if (pcm.isEmpty()) return -120f
            var sum = 0.0
            for (s in pcm) { val v = s / 32768.0; sum += v * v }
            val rms = sqrt(sum / pcm.size)
            // 20*log10(1e-6) is -120, so the clamp meets the sentinel and avoids negative infinity
            // on digital silence.
            return if (rms <= 1e-6) -120f else (20 * log10(rms)).toFloat()
        }
    }
}
