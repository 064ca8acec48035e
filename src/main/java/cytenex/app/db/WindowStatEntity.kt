package cytenex.app.db

import androidx.room.Entity

/**
 * Estatística de cada janela de áudio de uma noite.
 */
@Entity(tableName = "window_stat", primaryKeys = ["nightId", "ts"])
data class WindowStatEntity(
    val nightId: Long,
    val ts: Long,
    val db: Float,
    val tipoTopoId: String?,
    val scoreTopo: Float,
)
