package cytenex.core

/**
 * Buffer circular de áudio cru: retém só as últimas `capacity` amostras, reescritas à frente do
 * cursor quando vêm amostras novas.
 */
class PcmRingBuffer(val capacity: Int) {
    private val data = ShortArray(capacity)
    /**
     * A Long, so the write count does not overflow on long recordings.
     */
    private var head = 0L  /* próximo índice de escrita (monótono) */

    fun write(samples: ShortArray) {
        for (s in samples) { data[(head % capacity).toInt()] = s; head++ }
    }

    /** Lê `length` amostras começando `samplesBack` atrás do cursor. Fora do retido vira silêncio. */
    fun read(samplesBack: Int, length: Int): ShortArray {
        val out = ShortArray(length)
        val start = head - samplesBack
        for (i in 0 until length) {
            val idx = start + i
            // Only the last capacity indices are readable. With capacity 100 and head 250, that is
            // 150..249. Reads past head also give 0.
            out[i] = if (idx in (head - capacity) until head && idx >= 0) data[(idx % capacity).toInt()] else 0
        }
        return out
    }

    companion object {
        /**
         * For example, 60 seconds at 16000 Hz gives 960000 samples.
         */
        fun forSeconds(seconds: Int, sampleRate: Int) = PcmRingBuffer(seconds * sampleRate)
    }
}
