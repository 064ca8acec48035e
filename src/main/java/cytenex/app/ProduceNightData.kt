/*
 * Runs loadNightData on the IO dispatcher and publishes its result, null for an unknown night, as
 * the produced state's value.
 */
package cytenex.app

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cytenex.app.db.EventEntity

internal suspend fun ProduceStateScope<NightData?>.produceNightData(
    activity: MainActivity,
    id: Long,
    eventsState: State<List<EventEntity>>,
) {
    value = withContext(Dispatchers.IO) {
        loadNightData(activity, id, eventsState)
    }
}
