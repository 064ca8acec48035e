package cytenex.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Rótulo dado pelo usuário a um embedding. */
@Entity(tableName = "user_label")
data class UserLabelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val embedding: FloatArray,
    val tipoId: String?,
    val acao: String,
    val criadoEm: Long,
)
