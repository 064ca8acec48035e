package cytenex.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Uma noite de monitoramento. */
@Entity(tableName = "night")
data class NightEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val inicio: Long,
    val fim: Long? = null,
    val modeloAparelho: String,
    val versaoLimiares: Int,
    /** null = ainda não revisada. */
    val revisadaEm: Long? = null,
)
