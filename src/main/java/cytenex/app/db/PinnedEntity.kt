package cytenex.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Item fixado pelo usuário com nota curta. Alvo polimórfico (alvoTipo + alvoId).
 */
@Entity(tableName = "pinned")
data class PinnedEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val alvoTipo: String,
    val alvoId: Long,
    val nota: String = "",
    val criadoEm: Long,
)
