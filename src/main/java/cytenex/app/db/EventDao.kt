/*
 * Room DAO for detected events. It inserts and updates whole rows and reads a night's events in
 * tsInicio order. It also runs two targeted updates: clearClip sets clipPath to null, and
 * reclassify sets a new type and description and stamps origem as 'MANUAL'.
 */
package cytenex.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface EventDao {
    @Insert suspend fun insert(e: EventEntity): Long

    @Update suspend fun update(e: EventEntity)

    /**
     * The Flow emits again on every change to the event table. byNightOnce returns the same rows a
     * single time.
     */
    @Query("SELECT * FROM event WHERE nightId = :nightId ORDER BY tsInicio ASC")
    fun byNight(nightId: Long): Flow<List<EventEntity>>

    @Query("SELECT * FROM event WHERE nightId = :nightId ORDER BY tsInicio ASC")
    suspend fun byNightOnce(nightId: Long): List<EventEntity>

    /** Eventos por ACÚSTICA que ainda têm o clipe gravado. */
    @Query("SELECT * FROM event WHERE origem = 'ACUSTICA' AND clipPath IS NOT NULL")
    suspend fun withClips(): List<EventEntity>

    /**
     * Returns null when no event has that id.
     */
    @Query("SELECT * FROM event WHERE id = :id LIMIT 1")
    suspend fun byId(id: Long): EventEntity?

    @Query("UPDATE event SET clipPath = NULL WHERE id = :id")
    suspend fun clearClip(id: Long)

    /** Reclassificação manual do evento. */
    @Query("UPDATE event SET tipoId = :tipoId, descricao = :descricao, origem = 'MANUAL' WHERE id = :id")
    suspend fun reclassify(id: Long, tipoId: String, descricao: String)
}
