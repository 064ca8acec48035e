/*
 * Shows the sound-type settings screen and writes the user's changes back to the activity's
 * settings. Type states come from settings rather than Compose state, so each handler bumps a
 * local revision counter after writing. That bump forces a recomposition that re-reads them.
 * Labels stream from the database, and deletions run on the IO dispatcher.
 */
package cytenex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cytenex.app.ui.SoundsScreen

/** "Sounds" nav entry: per-type states, the debug-record-all switch,
 *  and the user labels. */
internal class SoundsDestination(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Bumped after each toggle to trigger a re-read of the settings.
        var rev by remember { mutableStateOf(0) }
        // Keyed on rev, so this is recomputed only after a handler writes; debugRecordAll is read
        // fresh on that same recomposition.
        val typeStates = remember(rev) { activity.settings.typeStates(activity.taxonomy) }
        // Shows an empty list until the database's first emission arrives.
        val labels = activity.db.labels().all().collectAsState(initial = emptyList())
        SoundsScreen(
            types = activity.taxonomy.types,
            states = typeStates,
            debug = activity.settings.debugRecordAll,
            labels = labels.value,
            onSetState = remember(activity) {
                { id, state ->
                    activity.settings.setTypeState(id, state)
                    rev++
                }
            },
            onRestoreDefaults = remember(activity) {
                {
                    // Writes every type's default, then bumps rev once for the whole batch.
                    activity.taxonomy.types.forEach {
                        activity.settings.setTypeState(it.id, it.defaultState)
                    }
                    rev++
                }
            },
            onToggleDebug = remember(activity) {
                {
                    activity.settings.debugRecordAll = it
                    rev++
                }
            },
            onDeleteLabel = remember(scope, activity) {
                { id -> scope.launch(Dispatchers.IO) { deleteLabel(activity, id) } }
            },
        )
    }
}
