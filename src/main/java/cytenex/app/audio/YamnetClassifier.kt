package cytenex.app.audio

import android.content.Context
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter
import cytenex.core.FrameResult

/**
 * YAMNet via TFLite. Buffers são reutilizados entre chamadas.
 * Entrada: PCM -32768..32767 → float [-1,1]. Saída: 521 scores AudioSet + 1024 emb.
 */
class YamnetClassifier(context: Context) : AutoCloseable {
    private val interpreter: Interpreter

    private val input = FloatArray(AudioCapture.CHUNK)
    private val scores = arrayOf(FloatArray(521))
    private val embedding = arrayOf(FloatArray(1024))
    private val spectrogram = Array(96) { FloatArray(64) } // descartado

    init {
        // The mapping stays valid once the descriptor and its stream are closed.
        val model = context.assets.openFd("yamnet.tflite").use { fd ->
            fd.createInputStream().use {
                it.channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
            }
        }
        interpreter = Interpreter(model, Interpreter.Options().setNumThreads(2))
        // Fixa a entrada em uma janela de CHUNK amostras.
        interpreter.resizeInput(0, intArrayOf(AudioCapture.CHUNK))
        interpreter.allocateTensors()
    }

    /**
     * input, scores and embedding are shared across calls, so calls must not overlap.
     */
    @Synchronized
    fun classify(pcm: ShortArray, rmsDb: Float): FrameResult {
        // pcm needs at least CHUNK samples. -32768 maps to -1.0, and 32767 maps to about 0.99997.
        for (i in input.indices) input[i] = pcm[i] / 32768f
        // Output 2 is bound even though unused, since the model produces it.
        val outs = mutableMapOf<Int, Any>(0 to scores, 1 to embedding, 2 to spectrogram)
        interpreter.runForMultipleInputsOutputs(arrayOf(input), outs)
        // Copies are returned because the arrays are overwritten on the next call.
        return FrameResult(scores = scores[0].copyOf(), embedding = embedding[0].copyOf(), rmsDb = rmsDb)
    }

    override fun close() = interpreter.close()
}
