/*
 * Room row for one apnea event of a night. The foreign key cascades deletes, so deleting a night
 * removes its apnea events.
 */
package cytenex.app.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "apnea_event",
    indices = [Index("nightId")],
    foreignKeys = [ForeignKey(NightEntity::class, ["id"], ["nightId"], onDelete = ForeignKey.CASCADE)],
)
data class ApneaEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nightId: Long,
    val tsInicio: Long,
    val duracaoMs: Long,
    val terminadoComOfego: Boolean,
    val confianca: Float,
)
