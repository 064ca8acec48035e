/*
 * Room DAO for nights. insert returns the new id, and the listing queries order nights newest
 * first by inicio.
 */
package cytenex.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface NightDao {
    @Insert suspend fun insert(n: NightEntity): Long
    @Update suspend fun update(n: NightEntity)

    /**
     * Only nights with fim set appear here, so a night joins this Flow once close has run on it.
     */
    @Query("SELECT * FROM night WHERE fim IS NOT NULL ORDER BY inicio DESC")
    fun all(): Flow<List<NightEntity>>

    /**
     * Returns null when no night has that id.
     */
    @Query("SELECT * FROM night WHERE id = :id LIMIT 1")
    suspend fun byId(id: Long): NightEntity?

    @Query("SELECT * FROM night ORDER BY inicio DESC LIMIT 1")
    suspend fun latest(): NightEntity?

    @Query("UPDATE night SET revisadaEm = :ts WHERE id = :id")
    suspend fun markReviewed(id: Long, ts: Long)

    /**
     * Sets only fim and leaves the other columns as they are.
     */
    @Query("UPDATE night SET fim = :fim WHERE id = :id")
    suspend fun close(id: Long, fim: Long)
}
