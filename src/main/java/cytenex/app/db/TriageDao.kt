/*
 * Holds uncertain items awaiting triage: pending streams unresolved ones newest first, resolve
 * marks a batch done, and clearClip drops the clip path while keeping the row.
 */
package cytenex.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TriageDao {
    @Query("SELECT * FROM triage WHERE resolvido = 0 ORDER BY ts DESC")
    fun pending(): Flow<List<TriageItemEntity>>

    @Query("SELECT * FROM triage")
    suspend fun allOnce(): List<TriageItemEntity>

    @Query("SELECT * FROM triage WHERE id = :id")
    suspend fun byId(id: Long): TriageItemEntity?

    @Insert
    suspend fun insert(item: TriageItemEntity): Long

    @Update
    suspend fun update(item: TriageItemEntity)

    /**
     * Resolved rows stay in the table; they only leave pending's results.
     */
    @Query("UPDATE triage SET resolvido = 1 WHERE id IN (:ids)")
    suspend fun resolve(ids: List<Long>)

    @Query("UPDATE triage SET clipPath = NULL WHERE id = :id")
    suspend fun clearClip(id: Long)
}
