/*
 * Stores user labels on embeddings: all streams the whole table on each change, allOnce reads it
 * once, delete removes one by id.
 */
package cytenex.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserLabelDao {
    @Query("SELECT * FROM user_label")
    fun all(): Flow<List<UserLabelEntity>>

    @Query("SELECT * FROM user_label")
    suspend fun allOnce(): List<UserLabelEntity>

    @Insert
    suspend fun insert(label: UserLabelEntity): Long

    @Query("DELETE FROM user_label WHERE id = :id")
    suspend fun delete(id: Long)
}
