/*
 * Declares the Room database over eight entity tables in a plain SQLite file and hands out one
 * shared instance per process through get, from which callers reach each table's DAO.
 */
package cytenex.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Room em SQLite plano (sem SQLCipher). */
@Database(
    entities = [
        NightEntity::class, WindowStatEntity::class, EventEntity::class,
        GapEntity::class, UserLabelEntity::class, PinnedEntity::class,
        TriageItemEntity::class, ApneaEventEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class CytenexDb : RoomDatabase() {
    abstract fun nights(): NightDao
    abstract fun stats(): WindowStatDao
    abstract fun events(): EventDao
    abstract fun gaps(): GapDao
    abstract fun labels(): UserLabelDao
    abstract fun pinned(): PinnedDao
    abstract fun triage(): TriageDao
    abstract fun apnea(): ApneaDao

    companion object {
        @Volatile private var instance: CytenexDb? = null

        /**
         * The volatile read skips the lock once built, and the second null check inside
         * synchronized stops two racing threads from each building a database.
         */
        fun get(context: Context): CytenexDb = instance ?: synchronized(this) {
            // Using the application context keeps the singleton from holding an Activity.
            instance ?: Room.databaseBuilder(
                context.applicationContext, CytenexDb::class.java, "cytenex.db",
            ).build().also { instance = it }
        }
    }
}
