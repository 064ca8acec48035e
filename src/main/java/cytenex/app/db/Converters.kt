/*
 * Room converters that store a FloatArray as a BLOB of four little-endian bytes per float, and
 * read it back.
 */
package cytenex.app.db

import androidx.room.TypeConverter
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** FloatArray <-> BLOB (little-endian). */
class Converters {
    @TypeConverter
    fun floatsToBlob(v: FloatArray): ByteArray {
        val bb = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        bb.asFloatBuffer().put(v)
        return bb.array()
    }

    @TypeConverter
    fun blobToFloats(b: ByteArray): FloatArray {
        // The length is b.size / 4, so trailing bytes past a multiple of four are dropped; for
        // example, 10 bytes give 2 floats.
        val out = FloatArray(b.size / 4)
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(out)
        return out
    }
}
