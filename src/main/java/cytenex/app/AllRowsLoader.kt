/*
 * Builds the night-history rows on the IO dispatcher and publishes them as produced Compose state.
 */
package cytenex.app

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cytenex.app.db.NightEntity
import cytenex.app.ui.NightRow

suspend fun ProduceStateScope<List<NightRow>>.loadAllRows(
    nights: androidx.compose.runtime.State<List<NightEntity>>,
    activity: MainActivity
) {
    // Assigned once, after every row is built.
    value = withContext(Dispatchers.IO) {
        loadNightRows(nights, activity)
    }
}
