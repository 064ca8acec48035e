/*
 * Hosts the specialist screen for its navigation route, handing it the activity's database and
 * taxonomy, and keeps no state of its own.
 */
package cytenex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import cytenex.app.ui.SpecialistScreen

/** "Specialist" nav entry. */
internal class SpecialistDestination(private val activity: MainActivity) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        SpecialistScreen(activity.db, activity.taxonomy)
    }
}
