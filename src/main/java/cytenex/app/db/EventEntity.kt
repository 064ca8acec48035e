package cytenex.app.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a night cascades to its events.
 */
@Entity(
    tableName = "event",
    indices = [Index("nightId")],
    foreignKeys = [ForeignKey(NightEntity::class, ["id"], ["nightId"], onDelete = ForeignKey.CASCADE)],
)
/**
 * The FloatArray fields make the generated equals compare arrays by reference. They are stored as
 * little-endian blobs through Converters.
 */
data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nightId: Long,
    val tsInicio: Long,
    val tsFim: Long,
    val tipoId: String,
    val confianca: Float,
    val picoDb: Float,
    val mediaDb: Float,
    val clipPath: String? = null,
    val descricao: String,
    val origem: String,
    val envelope: FloatArray = FloatArray(0),
    val embedding: FloatArray = FloatArray(0),
)
