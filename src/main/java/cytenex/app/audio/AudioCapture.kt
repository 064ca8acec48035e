package cytenex.app.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive

/**
 * Captura de áudio contínua: AudioRecord 16 kHz mono PCM16, blocos de 15600 amostras
 * (uma janela YAMNet = 0,975 s). Tenta UNPROCESSED e cai para MIC se o
 * aparelho não expõe a fonte bruta.
 */
object AudioCapture {
    const val SAMPLE_RATE = 16_000
    const val CHUNK = 15_600

    fun create(): AudioRecord {
        // Buffer holds at least two chunks: 15,600 samples × 2 bytes × 2 = 62,400 bytes.
        val bufBytes = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            CHUNK * 4,
        )
        // The raw source is tried first. MIC is used only if UNPROCESSED throws or fails to
        // initialize.
        for (src in intArrayOf(MediaRecorder.AudioSource.UNPROCESSED, MediaRecorder.AudioSource.MIC)) {
            val rec = try {
                AudioRecord(src, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes)
            } catch (e: IllegalArgumentException) {
                continue
            }
            // A bad source may not throw and only leave the recorder uninitialized. Release it
            // before trying the next one.
            if (rec.state == AudioRecord.STATE_INITIALIZED) return rec
            rec.release()
        }
        error("nenhuma fonte de áudio disponível")
    }

    /** Flow de blocos de [CHUNK] amostras; cancelar o coletor libera o microfone. */
    fun chunks(): Flow<ShortArray> = flow {
        val rec = create()
        try {
            rec.startRecording()
            check(rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                "microfone indisponível (tomado por outro app?)"
            }
            val buf = ShortArray(CHUNK)
            while (currentCoroutineContext().isActive) {
                var read = 0
                // read may return fewer samples than asked, so loop until the chunk is full. A
                // negative value is an error code.
                while (read < CHUNK) {
                    val n = rec.read(buf, read, CHUNK - read)
                    if (n < 0) error("AudioRecord.read falhou: $n")
                    read += n
                }
                // Copy, because buf is overwritten by the next chunk.
                emit(buf.copyOf())
            }
        } finally {
            // stop may throw if recording never started. release must still run.
            runCatching { rec.stop() }
            rec.release()
        }
    }.flowOn(Dispatchers.IO)
}
