/*
 * Turns the observed night list into display rows in list order. For each night it runs two
 * lookups and counts their results.
 */
package cytenex.app

import cytenex.app.db.NightEntity
import cytenex.app.ui.NightRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Builds the night-history rows: per-night event and pause counts plus a
// one-line summary (date, counts, pauses per hour, review mark).
suspend fun loadNightRows(nightsState: androidx.compose.runtime.State<List<NightEntity>>, activity: MainActivity): List<NightRow> {
    val result = mutableListOf<NightRow>()
    for (night in nightsState.value) {
        val events = activity.db.events().byNightOnce(night.id).size
        val pauses = activity.db.apnea().byNightOnce(night.id).size
        // Gives the duration in hours from millisecond timestamps. A night with null fim gets 0,
        // and 7,200,000 ms gives 2.0.
        val hours = ((night.fim ?: night.inicio) - night.inicio) / 3_600_000f
        val date = SimpleDateFormat("dd/MM", Locale.getDefault()).format(Date(night.inicio))
        // The rate is shown only above half an hour, which also avoids dividing by zero: 6 pauses
        // over 2.0 h gives "3.0 pausas/h", while 0.0 h gives "6 pausas".
        val pausesH = if (hours > 0.5f) "%.1f pausas/h".format(pauses / hours) else "$pauses pausas"
        val suffix = if (night.revisadaEm != null) " · revisada" else ""
        val line = "$date · $events eventos · $pausesH$suffix"
        result.add(NightRow(night, line))
    }
    return result
}
