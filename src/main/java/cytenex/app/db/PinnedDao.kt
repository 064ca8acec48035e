/*
 * Stores pins that point at a target by type and id; all emits the list newest first again on each
 * table change, while allOnce reads it once.
 */
package cytenex.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PinnedDao {
    @Query("SELECT * FROM pinned ORDER BY criadoEm DESC")
    fun all(): Flow<List<PinnedEntity>>

    @Query("SELECT * FROM pinned ORDER BY criadoEm DESC")
    suspend fun allOnce(): List<PinnedEntity>

    /**
     * Returns a count because insert never checks for an existing pin, so one target may hold
     * several.
     */
    @Query("SELECT COUNT(*) FROM pinned WHERE alvoTipo = :tipo AND alvoId = :id")
    suspend fun isPinned(tipo: String, id: Long): Int

    @Insert
    suspend fun insert(pinned: PinnedEntity): Long

    /**
     * Removes every pin on that target, duplicates included.
     */
    @Query("DELETE FROM pinned WHERE alvoTipo = :tipo AND alvoId = :id")
    suspend fun unpin(tipo: String, id: Long)

    @Query("UPDATE pinned SET nota = :nota WHERE id = :id")
    suspend fun setNote(id: Long, nota: String)
}
