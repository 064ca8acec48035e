/*
 * Room DAO for apnea events. Inserts return the generated row id, and reads return one night's
 * events ordered by tsInicio.
 */
package cytenex.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ApneaDao {
    @Insert suspend fun insert(a: ApneaEventEntity): Long

    /**
     * The Flow emits again whenever the apnea_event table changes. byNightOnce runs the same query
     * a single time.
     */
    @Query("SELECT * FROM apnea_event WHERE nightId = :nightId ORDER BY tsInicio ASC")
    fun byNight(nightId: Long): Flow<List<ApneaEventEntity>>

    @Query("SELECT * FROM apnea_event WHERE nightId = :nightId ORDER BY tsInicio ASC")
    suspend fun byNightOnce(nightId: Long): List<ApneaEventEntity>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM apnea_event WHERE id = :id LIMIT 1")
    suspend fun byId(id: Long): ApneaEventEntity?
}
