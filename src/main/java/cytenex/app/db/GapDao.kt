/*
 * Records listening gaps. insert returns the id that close later needs to set tsFim, and byNight
 * lists one night's gaps by start time.
 */
package cytenex.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface GapDao {
    @Insert suspend fun insert(g: GapEntity): Long

    @Query("UPDATE gap SET tsFim = :fim WHERE id = :id")
    suspend fun close(id: Long, fim: Long)

    @Query("SELECT * FROM gap WHERE nightId = :nightId ORDER BY tsInicio ASC")
    suspend fun byNight(nightId: Long): List<GapEntity>
}
