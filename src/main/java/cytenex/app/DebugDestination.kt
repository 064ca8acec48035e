/*
 * Builds the debug screen's live classifier panel from an engine held on the activity. The
 * activity's debugEngine flow is switched to each engine's live states, with a blank LiveState
 * while none is set. Start builds a fresh SessionEngine, stores it, then launches it over captured
 * audio chunks in the given scope. Stop cancels that job but leaves debugEngine set.
 */
package cytenex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import cytenex.app.audio.AudioCapture
import cytenex.app.audio.ClassNames
import cytenex.app.audio.YamnetClassifier
import cytenex.app.engine.LiveState
import cytenex.app.engine.SessionEngine
import cytenex.app.ui.DebugScreen

/** "Debug" nav entry: live classifier panel. Starts and stops its own
 *  SessionEngine on demand. */
internal class DebugDestination(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val live = remember {
            // transformLatest stops collecting the previous engine's live flow as soon as a new
            // engine is stored, so only the newest engine's states reach the screen.
            activity.debugEngine.transformLatest { e ->
                emitAll(if (e == null) flowOf(LiveState()) else e.live)
            }
        }.collectAsState(initial = LiveState())
        DebugScreen(
            state = live.value,
            onStart = remember(activity, scope) {
                {
                    // This is true when no job exists or the last one has finished or been
                    // cancelled, so repeated Start taps never run two engines at once.
                    if (activity.debugJob?.isActive != true) {
                        val engine = SessionEngine(
                            YamnetClassifier(activity),
                            activity.taxonomy,
                            activity.thresholds,
                            activity.settings.typeStates(activity.taxonomy),
                            emptyList(),
                            ClassNames.load(activity),
                        )
                        activity.debugEngine.value = engine
                        activity.debugJob = scope.launch {
                            engine.consume(AudioCapture.chunks())
                        }
                    }
                }
            },
            onStop = remember(activity) {
                {
                    activity.debugJob?.cancel()
                    activity.debugJob = null
                }
            },
        )
    }
}
