/*
 * Hosts the triage screen for its navigation route, handing it the activity's database, taxonomy
 * and thresholds, and keeps no state of its own.
 */
package cytenex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import cytenex.app.ui.TriageScreen

/** "Triage" nav entry. */
internal class TriageDestination(private val activity: MainActivity) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        TriageScreen(activity.db, activity.taxonomy, activity.thresholds)
    }
}
