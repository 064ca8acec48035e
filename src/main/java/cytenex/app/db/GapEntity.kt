package cytenex.app.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Lacuna de vigilância: período em que a escuta foi interrompida. */
@Entity(tableName = "gap", indices = [Index("nightId")])
data class GapEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nightId: Long,
    val tsInicio: Long,
    val tsFim: Long? = null,
    val motivo: String,
)
