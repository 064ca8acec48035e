package cytenex.app.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import cytenex.core.Thresholds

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
) {
    /** Fixado para o especialista; não é coluna, o carregador da noite o preenche. */
    @Ignore var pinned: Boolean = false

    /** "evidente" quando o pico chega ao nível que o [cytenex.core.EventDescriber] chama de alto. */
    val severidade: String get() = if (picoDb >= Thresholds().loudDb) "evidente" else "discreto"
}
