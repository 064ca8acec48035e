/*
 * Keeps per-window audio stats, returned per night in time order.
 */
package cytenex.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface WindowStatDao {
    /**
     * No conflict strategy is set, so a repeated nightId and ts throws.
     */
    @Insert
    suspend fun insert(stat: WindowStatEntity)

    @Query("SELECT * FROM window_stat WHERE nightId = :nightId ORDER BY ts")
    suspend fun byNight(nightId: Long): List<WindowStatEntity>

    @Query("DELETE FROM window_stat WHERE ts < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long)
}
