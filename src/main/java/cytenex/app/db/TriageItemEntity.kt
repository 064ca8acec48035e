package cytenex.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Item incerto aguardando triagem pelo usuário. */
@Entity(tableName = "triage")
data class TriageItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nightId: Long,
    val ts: Long,
    val clipPath: String? = null,
    val embedding: FloatArray,
    val resolvido: Boolean = false,
    val envelope: FloatArray = FloatArray(0),
)
