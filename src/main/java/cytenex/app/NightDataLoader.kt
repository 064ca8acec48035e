/*
 * Gathers a night's row, stats, gaps and clip totals, or null when the id has no night; pinned
 * EVENT targets split clip-bearing events into pinned and deletable.
 */
package cytenex.app

import androidx.compose.runtime.State
import java.io.File
import cytenex.app.db.EventEntity

internal suspend fun loadNightData(
    activity: MainActivity,
    id: Long,
    eventsState: State<List<EventEntity>>,
): NightData? {
    val night = activity.db.nights().byId(id) ?: return null
    val pinnedIds = activity.db.pinned().allOnce()
        .filter { it.alvoTipo == "EVENT" }
        .map { it.alvoId }
        .toSet()
    // Sets the flag on the entities held in the shared list itself, so the same objects handed to
    // the screen carry it.
    eventsState.value.forEach { it.pinned = it.id in pinnedIds }
    val allEvents = eventsState.value.filter { it.clipPath != null }
    val stats = activity.db.stats().byNight(id)
    val gaps = activity.db.gaps().byNight(id)
    // Example: three clip events with one pinned gives clipCount 2 and pinnedCount 1.
    val deletable = allEvents.filter { it.id !in pinnedIds }
    val totalClipBytes = deletable.sumOf { File(it.clipPath!!).length() }
    val pinnedCount = allEvents.count { it.id in pinnedIds }
    return NightData(night, stats, gaps, deletable.size, totalClipBytes, pinnedCount)
}
