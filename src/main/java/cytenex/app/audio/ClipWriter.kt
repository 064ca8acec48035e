/*
 * Encodes a mono PCM16 buffer as Opus inside an Ogg file in one blocking call. The samples are
 * packed into a byte buffer and fed in slices to a MediaCodec encoder, while the same loop drains
 * encoded packets into a MediaMuxer. The muxer track can only be added once the codec reports its
 * output format, and a packet arriving before that fails the check. Codec and muxer are always
 * released, and the muxer is stopped only if it was started.
 */
package cytenex.app.audio

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * OPUS em OGG (24 kbps) via MediaCodec e MediaMuxer.
 */
object ClipWriter {
    private const val BITRATE = 24_000

    fun writeOpus(pcm: ShortArray, sampleRate: Int, outFile: File) {
        outFile.parentFile?.mkdirs()
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, sampleRate, 1).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        val muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG)

        // Two bytes per sample, little-endian, flipped so that reads start at the first sample.
        val input = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in pcm) input.putShort(s)
        (input as Buffer).flip()

        val info = MediaCodec.BufferInfo()
        var trackIndex = -1
        var muxerStarted = false
        var inputDone = false
        var ptsUs = 0L
        try {
            while (true) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(10_000)
                    if (inIndex >= 0) {
                        val buf = codec.getInputBuffer(inIndex)!!
                        // Each input buffer takes as much as fits. Once nothing remains, n is 0
                        // and one last empty buffer carries only the end-of-stream flag.
                        val n = minOf(buf.capacity(), input.remaining())
                        if (n == 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            val chunk = ByteArray(n)
                            input.get(chunk)
                            (buf as Buffer).clear()
                            buf.put(chunk)
                            codec.queueInputBuffer(inIndex, 0, n, ptsUs, 0)
                            // The timestamp advances by the samples just queued. For example, 4096
                            // bytes at 16000 Hz is 2048 samples, or 128000 µs. Integer division
                            // truncates this on every slice.
                            ptsUs += (n / 2) * 1_000_000L / sampleRate
                        }
                    }
                }
                // Output is drained on every pass, including after input ends, until the
                // end-of-stream flag comes back.
                val outIndex = codec.dequeueOutputBuffer(info, 10_000)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    trackIndex = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    muxerStarted = true
                } else if (outIndex >= 0) {
                    val out = codec.getOutputBuffer(outIndex)!!
                    // Empty buffers and codec-config buffers are not written as samples.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        check(muxerStarted) { "muxer não iniciado antes do primeiro sample" }
                        muxer.writeSampleData(trackIndex, out, info)
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            runCatching { codec.stop() }
            codec.release()
            // Stopping a muxer that never started would throw, so it is only released in that
            // case.
            if (muxerStarted) runCatching { muxer.stop() }
            muxer.release()
        }
    }
}
