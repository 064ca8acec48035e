// Stand-in for the TensorFlow Lite runtime, which is Android-native and doesn't load on this JVM.
// Only the members YamnetClassifier calls. Instead of running the model it measures the input:
// output 0 gets, for each of 521 equal bands from 0 to 8 kHz, that band's share of the chunk's
// energy (so a pure tone lights one class); output 1 gets the energy in 1024 equal bands (a
// spectrum, so alike sounds get alike embeddings); other outputs are left as they are.
package org.tensorflow.lite

import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Produces its outputs from the input samples alone and ignores the model buffer and options, so
 * the thread count has no effect; resizeInput and allocateTensors do nothing, unlike TensorFlow
 * Lite, which reshapes and allocates tensors, and close frees nothing, unlike the real
 * interpreter, which releases its native resources.
 */
class Interpreter(@Suppress("UNUSED_PARAMETER") model: ByteBuffer, @Suppress("UNUSED_PARAMETER") options: Options) : AutoCloseable {
    class Options {
        fun setNumThreads(@Suppress("UNUSED_PARAMETER") threads: Int): Options = this
    }

    fun resizeInput(@Suppress("UNUSED_PARAMETER") index: Int, @Suppress("UNUSED_PARAMETER") dims: IntArray) {}

    fun allocateTensors() {}

    fun runForMultipleInputsOutputs(inputs: Array<out Any>, outputs: Map<Int, Any>) {
        val power = powerSpectrum(inputs[0] as FloatArray)
        val shares = bands(power, (outputs[0] as Array<*>)[0] as FloatArray)
        val total = shares.sum()
        for (i in shares.indices) shares[i] = if (total > 0f) shares[i] / total else 0f
        bands(power, (outputs[1] as Array<*>)[0] as FloatArray)
    }

    override fun close() {}

    /** Sums the power bins 0..8 kHz into out.size equal bands. */
    private fun bands(power: DoubleArray, out: FloatArray): FloatArray {
        out.fill(0f)
        for (k in power.indices) out[(k.toLong() * out.size / power.size).toInt()] += power[k].toFloat()
        return out
    }

    /** |X(k)|² for k below half the rate, by a radix-2 FFT of the samples zero-padded to a power of two. */
    private fun powerSpectrum(samples: FloatArray): DoubleArray {
        var n = 1
        while (n < samples.size) n *= 2
        val re = DoubleArray(n) { if (it < samples.size) samples[it].toDouble() else 0.0 }
        val im = DoubleArray(n)
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { val t = re[i]; re[i] = re[j]; re[j] = t }
        }
        var len = 2
        while (len <= n) {
            val ang = -2 * PI / len
            for (start in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(ang * k); val wi = sin(ang * k)
                    val a = start + k; val b = a + len / 2
                    val xr = re[b] * wr - im[b] * wi; val xi = re[b] * wi + im[b] * wr
                    re[b] = re[a] - xr; im[b] = im[a] - xi
                    re[a] += xr; im[a] += xi
                }
            }
            len *= 2
        }
        return DoubleArray(n / 2) { re[it] * re[it] + im[it] * im[it] }
    }
}
